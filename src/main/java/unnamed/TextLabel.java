/*
 * A widget that draws either an image or a string, using one of two FontText styles: index 0 when
 * selected or visible in the tree, index 1 otherwise, the same rule used for the background slot.
 * When wrapWidth is positive, computeLineBreaks fills lineBreaks with the end offset of each line,
 * and paint and getContentHeight walk those offsets. setText and setWrapWidth keep the breaks
 * current, and callMethod routes both through them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLabel extends Widget
{
  protected String text;
  private int[] lineBreaks = null;
  private int textAlign;
  protected FontText[] styles;
  private Image image;
  protected int styleIndex = 0;
  private int wrapWidth = 0;
  /**
   * Style groups chosen by styleIndex; group 0 has a third entry that setDefaultStyle never
   * replaces.
   */
  public static FontText[][] defaultStyles = { { new FontText(0, 0, 0, 0), new FontText(16777215, 0, 0, 0), new FontText(16777215, 64, 0, 1, 0) }, { new FontText(0, 64, 8, 0), new FontText(16777215, 64, 8, 1) }, { new FontText(16777215, 64, 8, 0), new FontText(16777215, 64, 8, 1) } };

  public TextLabel(float x, float y, float width, float height, String text)
  {
    super(x, y, width, height, false);
    // The label shares these FontText objects with defaultStyles rather than copying them.
    this.styles = new FontText[] { defaultStyles[this.styleIndex][0], defaultStyles[this.styleIndex][1] };
    setFocusable(false);
    this.text = text;
    this.image = null;
  }

  public TextLabel(float x, float y, float width, float height, String text, FontText style)
  {
    super(x, y, width, height, false);
    this.styles = new FontText[] { style, new FontText(8947848, 0, 0, 0) };
    setFocusable(false);
    this.text = text;
    this.image = null;
  }

  public final String getText()
  {
    return this.text;
  }

  public void setText(String text)
  {
    this.text = text;
    if (this.wrapWidth > 0)
      computeLineBreaks();
  }

  public static FontText getDefaultStyle(int index)
  {
    // Always reads group 0, whatever styleIndex is.
    return defaultStyles[0][index];
  }

  public static void setDefaultStyle(int group, FontText[] styles)
  {
    defaultStyles[group][0] = styles[0];
    defaultStyles[group][1] = styles[1];
  }

  public FontText getStyle(int index)
  {
    return this.styles[index];
  }

  public void setStyle(int index, FontText style)
  {
    this.styles[index] = style;
  }

  public final int getTextAlign()
  {
    return this.textAlign;
  }

  public final void setTextAlign(int textAlign)
  {
    this.textAlign = textAlign;
  }

  protected void paint(Graphics graphics, Container container)
  {
    if (getSlot(isSelected() ? 0 : isVisibleInTree() ? 0 : 1) != null)
      getSlot(isSelected() ? 0 : isVisibleInTree() ? 0 : 1).paintFor(this, graphics);
    if (this.image != null)
    {
      // An image, once set, replaces the text entirely; only the background is drawn under it.
      graphics.drawImage(this.image, 0, 0, 0);
      return;
    }
    if ((this.text != null) && (this.text.length() != 0))
    {
      if (this.wrapWidth == 0)
      {
        getStyle(isSelected() ? 0 : isVisibleInTree() ? 0 : 1).drawAligned(graphics, this.text, 0, 0, (int)getRight(), (int)getBottom(), this.textAlign);
        return;
      }
      int start = 0;
      // Newlines become spaces but keep their place, so the stored offsets still index the same
      // characters.
      String str = this.text.replace('\n', ' ');
      FontText style = getStyle(isSelected() ? 0 : isVisibleInTree() ? 0 : 1);
      int line = 0;
      // Lines go down one line height apiece until a zero entry or the end: breaks {3, 6, 8} with
      // line height 12 draw text[0,3) at y 0, [3,6) at y 12 and [6,8) at y 24.
      while ((line < this.lineBreaks.length) && (this.lineBreaks[line] != 0))
      {
        style.drawAligned(graphics, str.substring(start, this.lineBreaks[line]), 0, style.getLineHeight() * line, (int)getRight(), style.getLineHeight(), this.textAlign);
        start = this.lineBreaks[line];
        line++;
      }
    }
  }

  public final int getContentHeight()
  {
    if (this.wrapWidth != 0)
    {
      int total = 0;
      FontText style = getStyle(isSelected() ? 0 : isVisibleInTree() ? 0 : 1);
      int line = 0;
      while ((line < this.lineBreaks.length) && (this.lineBreaks[line] != 0))
      {
        total += style.getLineHeight();
        line++;
      }
      return total;
    }
    // Without wrapping, the widget's own bottom stands in for the content height.
    return (int)getBottom();
  }

  public final void setWrapWidth(int wrapWidth)
  {
    this.wrapWidth = wrapWidth;
    if (wrapWidth > 0)
      computeLineBreaks();
  }

  // Splits the text into lines no wider than wrapWidth, breaking at characters below '0'
  private void computeLineBreaks()
  {
    if ((this.text == null) || (this.text.length() == 0))
    {
      // Empty text gives no lines, so the wrapped height is 0.
      this.lineBreaks = new int[0];
      return;
    }
    int breakPos = 0;
    int lineStart = 0;
    int lineWidth = 0;
    Vector breaks = new Vector();
    char[] chars = this.text.toCharArray();
    for (int pos = 0; pos < chars.length; pos++)
    {
      // A break is emitted on the pass after a measurement overflows, or when the recorded break
      // point is a newline, and scanning restarts just past it. For "ab cd ef" where "ab" and "cd"
      // fit but "ab cd" and "cd ef" do not, the breaks come out as 3, 6 and 8.
      if ((lineWidth > this.wrapWidth) || (chars[breakPos] == '\n'))
      {
        lineWidth = 0;
        // A '/' stays at the start of the next line, unless it is already at the line start, where
        // stepping past it avoids an empty line.
        breakPos = (chars[breakPos] == '/') && (breakPos != lineStart) ? breakPos : breakPos + 1;
        lineStart = breakPos;
        breaks.addElement(new Integer(breakPos));
        pos = breakPos;
      }
      else if (chars[pos] < 48)
      {
        // Width is measured only at characters below '0', such as spaces and punctuation, and the
        // last such point that still fits becomes breakPos.
        lineWidth = getStyle(isSelected() ? 0 : isVisibleInTree() ? 0 : 1).getTextWidth(this.text.substring(lineStart, pos));
        if ((lineWidth < this.wrapWidth) && (chars[pos] < 48))
          breakPos = pos;
      }
    }
    // The tail after the last break gets one more break if it is still too wide.
    if ((getStyle(isSelected() ? 0 : isVisibleInTree() ? 0 : 1).getTextWidth(this.text.substring(lineStart)) > this.wrapWidth) || (chars[breakPos] == '\n'))
    {
      breakPos = (chars[breakPos] == '/') ? breakPos : breakPos + 1;
      breaks.addElement(new Integer(breakPos));
    }
    // The text length always ends the list, so the final line runs to the end.
    breaks.addElement(new Integer(this.text.length()));
    this.lineBreaks = new int[breaks.size()];
    for (int pos = 0; pos < breaks.size(); pos++)
      this.lineBreaks[pos] = ((Integer)breaks.elementAt(pos)).intValue();
  }

  public Object callMethod(String name, Object[] args, ScriptContext attributes)
  {
    switch (name.hashCode())
    {
    case -75533115:
      return getStyle(((Integer)args[0]).intValue());
    case 1956138917:
      return this.image;
    case 1038001067:
      return new Integer(getContentHeight());
    case -645285182:
      return new Integer(this.wrapWidth);
    case -75125341:
      return this.text;
    case -1075116254:
      return new Integer(this.textAlign);
    case 1682194336:
      // Swapping styles here leaves lineBreaks measured with the old style until setText or
      // setWrapWidth runs.
      this.styles = (FontText[])args[0];
      break;
    case 1984576465:
      setStyle(((Integer)args[0]).intValue(), (FontText)args[1]);
      break;
    case -2002244911:
      this.styleIndex = ((Integer)args[0]).intValue();
      // Unlike the constructor, this takes copy() of both entries of the chosen group.
      this.styles = new FontText[] { (FontText)defaultStyles[this.styleIndex][0].copy(), (FontText)defaultStyles[this.styleIndex][1].copy() };
      break;
    case 1395026457:
      this.image = ((Image)args[0]);
      break;
    case 128846030:
      setWrapWidth(((Integer)args[0]).intValue());
      break;
    case 1984984239:
      setText((String)args[0]);
      break;
    case 473876374:
      this.textAlign = ((Integer)args[0]).intValue();
    }
    return super.callMethod(name, args, attributes);
  }
}
