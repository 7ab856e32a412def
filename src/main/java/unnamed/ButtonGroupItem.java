/*
 * Draws a checkable item as a round mark icon beside a label, and links the item to a shared group
 * object so that a click clears the group before the inherited event handling runs. paint first
 * picks one of four background slots from the item's state, then draws the label (scrolling it
 * back and forth when it is too wide and focused), and last draws the icon centred at the left
 * inset. Scripts reach the icon arrays, the icon size and the group through callMethod, which
 * falls back to the parent class for every other name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ButtonGroupItem extends CheckBox {
    protected Cursor group;
    /**
     * Index 0 is drawn when unchecked and index 1 when checked, matching the checked?1:0 lookups
     * in paint and callMethod.
     */
    public NinePatch[] buttons = {
        new RingShape(darkMarkStyles[0]),
        new RingShape(darkMarkStyles[1]),
    };
    /**
     * Replaces buttons for drawing whenever this item or any ancestor is hidden.
     */
    private NinePatch[] disabledButtons = {
        new RingShape(lightMarkStyles[0]),
        new RingShape(lightMarkStyles[1]),
    };
    /**
     * Width and height in pixels of the mark, which is drawn centred on the point (inset, bottom /
     * 2).
     */
    public int iconSize = 10;
    public ButtonGroupItem(float x, float y, float width, float height,
                           String text, CommandListener listener,
                           int mode, Cursor group)
    {
        super(x, y, width, height, text, listener, mode);
        setGroup(group);
    }

    public final void paint(Graphics g, Container c) {
        int slotIndex;
        // Slot order is hidden 3, pressed 2, focused 1, normal 0, and the first test that matches
        // wins.
        if (!isVisibleInTree()) slotIndex = 3;
        else if (this.clicked || c.getFocus() == this
                              && c.getKeyPressCount(this.fireKey) != 0)
        {
            slotIndex = 2;
            // Resetting the flag makes the pressed look from a click last for a single paint.
            this.clicked = false;
        } else if (c.getFocus() == this) slotIndex = 1;
        else slotIndex = 0;

        if (getSlot(slotIndex) != null)
            getSlot(slotIndex).paintFor(this, g);
        int clipX = g.getClipX(), clipY = g.getClipY(),
            clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int inset = 0, buttonIndex;
        inset = this.margin;
        if (getText() != null) {
            int offsetX, textWidth;
            textWidth = getStyle(slotIndex).getTextWidth(getText());
            // The inset is the margin if nonzero, otherwise the slot's colour count, otherwise its
            // measured width, and 0 when there is no slot.
            inset = this.margin != 0 ? this.margin
                                 : getSlot(slotIndex) != null
                                   ? getSlot(slotIndex).getColors() != null
                                     ? getSlot(slotIndex).getColors().length
                                     : getSlot(slotIndex).measureWidth(false)
                                   : 0;
            // Label start is the inset plus twice the current mark image's width, or plus 20
            // without an image; for example inset 4 and an 8-pixel image give 20.
            offsetX = inset + ((buttons != null && (this.buttons[this.checked?1:0].sourceImage != null)) ? this.buttons[this.checked?1:0].sourceImage.getWidth() << 1 : 20);
            // Text wider than the free space scrolls back and forth while focused
            if (textWidth > getRight() - inset - offsetX && this.scrolling) {
                if (c.getFocus() == this) {
                    // The offset bounces between 0 and the overflow: with textWidth 100 and 60
                    // pixels free, it climbs until above 40, then the step turns negative until it
                    // drops below 0.
                    this.scrollOffset += scrollStep;
                    if (this.scrollOffset > textWidth - (getRight() - inset - offsetX) &&
                        this.scrollStep > 0) this.scrollStep = -this.scrollStep;
                    else
                    if (this.scrollOffset < 0 &&
                        this.scrollStep < 0) this.scrollStep = -this.scrollStep;
                } else this.scrollOffset = 0;
                // Clipping to the free area hides the parts of the shifted text outside it.
                g.setClip(offsetX, 0, (int) (getRight() - inset) -
                          offsetX, (int) getBottom());
                getStyle(slotIndex).drawAligned(g, getText(), offsetX -
                        this.scrollOffset, 0, ((int) getRight()) -
                        offsetX - inset, (int) getBottom(), Graphics.LEFT | Graphics.VCENTER);
            } else
                getStyle(slotIndex).drawAligned(g, getText(), offsetX, 0,
                        (int) (getRight() - inset) - offsetX, (int) getBottom(),
                        getTextAlign());
        }
        // Restores the caller's clip, which the scrolling branch narrowed.
        g.setClip(clipX, clipY, clipW, clipH);
        NinePatch[] buttons = this.buttons;
        if (!isVisibleInTree()) buttons = disabledButtons;
        buttonIndex = this.checked?1:0;
        // slotIndex is reused here to hold the vertical centre of the item.
        slotIndex = (int) getBottom() / 2;
        // With iconSize 10, inset 4 and bottom 30 this translates by (-1, 10), and the matching
        // negative translate below undoes it.
        g.translate(inset - (this.iconSize / 2), slotIndex - (this.iconSize / 2));
        buttons[buttonIndex].drawNinePatch(g, this.iconSize, this.iconSize);
        g.translate(-(inset - (this.iconSize / 2)), -(slotIndex - (this.iconSize / 2)));
    }

    public final void onItemEvent(int event, Widget source, Object[] args) {
        // The group is cleared before the inherited handling runs, so anything that handling sets
        // on this item comes after the clear.
        if (this.group != null) this.group.clearAll();
        super.onItemEvent(event, source, args);
    }

    public final Cursor getGroup() {
        return this.group;
    }

    public final void setGroup(Cursor cursor) {
        // Every call is logged to the screen's log stream.
        GameScreen.logStream.println("setGroup("+cursor+") -> "+this);
        // The item leaves its current group before it is added to the new one, and a null cursor
        // only removes it.
        if (this.group != null)
            this.group.remove(this);
        if (cursor != null)
            cursor.add(this);
    }
    
    // Script-callable members are dispatched by the hash of their name
    public final Object callMethod(String name,Object[]args,ScriptContext sc){
        // Names are matched by hash. The setter cases break and then still reach super.callMethod,
        // while unmatched names go there directly.
        switch (name.hashCode()) {
            case 644253839:
                // With one Integer argument the entry at that index is returned, otherwise the
                // whole array.
                return args.length == 1 ? disabledButtons[((Integer)args[0])
                        .intValue()] : disabledButtons;
            case -2065456344:
                return args.length == 1 ? buttons[((Integer)args[0])
                        .intValue()] : buttons;
            case 1555006363:
                disabledButtons[((Integer)args[0]).intValue()] =
                        (NinePatch)args[1];
            break;
            // This hash also appears in Widget, where it returns getKind, but here it is caught
            // first and returns the patch that paint would draw now.
            case 1746181529:
                NinePatch[] buttons = this.buttons;
                if (!isVisibleInTree()) buttons = disabledButtons;
                return buttons[checked ? 1 : 0];
            case 1393342269:
                setGroup((Cursor)args[0]);
            break;
            case 1954454729:
                return group;
            case 457774748:
                this.buttons[((Integer)args[0]).intValue()] =
                        (NinePatch)args[1];
            break;
            case -2059220240:
                return new Integer(iconSize);
        }
        return super.callMethod(name,args,sc);
    }
}
