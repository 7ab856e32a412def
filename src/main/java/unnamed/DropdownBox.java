/*
 * A dropdown control made of a label child on top and a scroll list child placed directly below
 * it, with state tracking whether the list is open. Clicks on the label reach onItemEvent, which
 * enables the list and grows the widget's bottom edge to open it, or reverses both to close it. A
 * pick from the list closes it and copies the entry's mode and text into the label. Four NinePatch
 * backgrounds live in slots, and paint uses slot 1 while focused and slot 0 otherwise. callMethod
 * answers scripted calls keyed by name hash, passing on to the superclass unless a case returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DropdownBox extends Widget
  implements CommandListener
{
  private Widget label = null;
  private ScrollList droplist = null;
  /**
   * 0 means closed and 1 means open; only onItemEvent changes it, and it decides whether a label
   * click adds or subtracts the list height.
   */
  private int state = 0;
  /**
   * Shared templates; each instance builds its own slots array from copy() of every entry.
   */
  private static final NinePatch[] presets = { new NinePatch(new int[] { 16777215, 0, 13027014, 13027014 }), new NinePatch(new int[] { 14745716, 0, 14745716, 14745716 }), new NinePatch(new int[] { 14745716, 0, 13027014 }), new NinePatch(new int[] { 16777215, 8947848, 13027014, 13027014 }) };

  public DropdownBox(float x, float y, float width, float height, String text)
  {
    super(x, y, width, height, true);
    this.slots = new NinePatch[] { (NinePatch)presets[0].copy(), (NinePatch)presets[1].copy(), (NinePatch)presets[2].copy(), (NinePatch)presets[3].copy() };
    this.label = new ScrollingLabel(0.0F, 0.0F, width, height, text, this, -1);
    // The list sits at y = height, right under the label, and is three labels tall: with height 20
    // it spans y 20 to 80.
    this.droplist = new ScrollList(0.0F, height, width, 3.0F * height, "Droplist", this, 30);
    addChild(this.label);
    addChild(this.droplist);
    // Starts closed to match state 0, so the list takes no input until opened.
    this.droplist.setEnabled(false);
    this.droplist.setFocusable(false);
  }

  public final NinePatch getSlot(int index)
  {
    return this.slots[index];
  }

  public final void setSlot(int index, NinePatch patch)
  {
    this.slots[index] = patch;
  }

  protected final boolean handleEvent(long key, Container container)
  {
    // Only a key whose direction maps to 1 is consumed; every other key is reported as unhandled.
    if (Container.keyToDirection((int)key) == 1)
      return true;
    return false;
  }

  public final void paint(Graphics graphics, Container container)
  {
    int slot = container.getFocus() == this ? 1 : 0;
    if (this.slots[slot] != null)
      this.slots[slot].paintFor(this, graphics);
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(clipX, clipY, (int)getRight() - clipX < clipWidth ? (int)getRight() - clipX : clipWidth, (int)getBottom() - clipY < clipHeight ? (int)getBottom() - clipY : clipHeight);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    super.paint(graphics, container);
  }

  public final int getKind()
  {
    // 3 when hidden in the tree, else 1 with focus and 0 without.
    return !isVisibleInTree() ? 3 : hasFocus() ? 1 : 0;
  }

  public final Object callMethod(String name, Object[] args, ScriptContext attributes)
  {
    switch (name.hashCode())
    {
    case 78356195:
      onBehaviorSet();
      break;
    case -1148899500:
      // args[0] must be the entry text and args[1] an Integer, or the casts throw.
      this.droplist.addItem((String)args[0], ((Integer)args[1]).intValue());
      this.droplist.getChildCount();
      break;
    case 1746181529:
      return new Integer(getKind());
    case -75149837:
      return this.slots[((Integer)args[0]).intValue()];
    case 1965322464:
      return this.slots;
    case -1025495023:
      return this.label;
    case 1984959743:
      NinePatch patch = (NinePatch)args[1];
      this.slots[((Integer)args[0]).intValue()] = patch;
      break;
    case 1404210004:
      // The replacement array is taken from args[1], not args[0].
      this.slots = (NinePatch[])args[1];
    }
    return super.callMethod(name, args, attributes);
  }

  public final void onItemEvent(int action, Widget source, Object[] args)
  {
    switch (action)
    {
    case -1:
      // A click on a label toggles the list open or closed
      if ((source.getClass() == ScrollingLabel.class) || (source.getClass() == CheckBox.class) || (source.getClass() == ContactButton.class) || (source.getClass() == LabelWidget.class))
      {
        if (this.state == 0)
        {
          this.state = 1;
          this.droplist.setEnabled(true);
          this.droplist.setFocusable(true);
          // Opening adds the list's bottom to this widget's bottom and closing subtracts it, so
          // the two must stay paired: bottom 20 with list bottom 80 goes to 100 and back to 20.
          setBottom(getBottom() + this.droplist.getBottom());
          return;
        }
        this.state = 0;
        this.droplist.setEnabled(false);
        this.droplist.setFocusable(false);
        setBottom(getBottom() - this.droplist.getBottom());
        return;
      }
      // Picking an entry closes the list and copies the entry into the label
      if ((source instanceof ScrollList))
      {
        // The picked entry is the list child at its focused index and must be a ScrollingLabel for
        // the cast.
        ScrollingLabel selected = (ScrollingLabel)((ScrollList)source).getChild(((ScrollList)source).getFocusedIndex());
        this.droplist.setEnabled(false);
        this.droplist.setFocusable(false);
        // This close path does not check state, and state is reset only after the label is
        // updated.
        setBottom(getBottom() - this.droplist.getBottom());
        ((ScrollingLabel)this.label).setMode(selected.getMode());
        ((ScrollingLabel)this.label).setText(selected.getText());
        this.state = 0;
      }
      break;
    default:
      break;
    }
  }
}
