package unnamed;

import javax.microedition.lcdui.Graphics;

public class ButtonGroupItem extends CheckBox {
    protected Cursor group;
    public NinePatch[] buttons = {
        new RingShape(darkMarkStyles[0]),
        new RingShape(darkMarkStyles[1]),
    };
    private NinePatch[] altButtons = {
        new RingShape(lightMarkStyles[0]),
        new RingShape(lightMarkStyles[1]),
    };
    public int iconSize = 10;
    public ButtonGroupItem(float x1, float y1, float x2, float y2,
                           String text, CommandListener listener,
                           int mode, Cursor group)
    {
        super(x1, y1, x2, y2, text, listener, mode);
        setGroup(group);
    }

    public final void paint(Graphics g, Container c) {
        int slotIndex;
        if (!isVisibleInTree()) slotIndex = 3;
        else if (this.clicked || c.getFocus() == this
                              && c.getKeyPressCount(this.fireKey) != 0)
        {
            slotIndex = 2;
            this.clicked = false;
        } else if (c.getFocus() == this) slotIndex = 1;
        else slotIndex = 0;

        if (getSlot(slotIndex) != null)
            getSlot(slotIndex).paintFor(this, g);
        int x1 = g.getClipX(), y1 = g.getClipY(),
            x2 = g.getClipWidth(), y2 = g.getClipHeight();
        int ax = 0, aw;
        ax = this.margin;
        if (getText() != null) {
            int offsetX, textWidth;
            textWidth = getStyle(slotIndex).getTextWidth(getText());
            ax = this.margin != 0 ? this.margin
                                 : getSlot(slotIndex) != null
                                   ? getSlot(slotIndex).getColors() != null
                                     ? getSlot(slotIndex).getColors().length
                                     : getSlot(slotIndex).measureWidth(false)
                                   : 0;
            offsetX = ax + ((buttons != null && (this.buttons[this.checked?1:0].sourceImage != null)) ? this.buttons[this.checked?1:0].sourceImage.getWidth() << 1 : 20);
            // Text wider than the free space scrolls back and forth while focused
            if (textWidth > getRight() - ax - offsetX && this.scrolling) {
                if (c.getFocus() == this) {
                    this.scrollOffset += scrollStep;
                    if (this.scrollOffset > textWidth - (getRight() - ax - offsetX) &&
                        this.scrollStep > 0) this.scrollStep = -this.scrollStep;
                    else
                    if (this.scrollOffset < 0 &&
                        this.scrollStep < 0) this.scrollStep = -this.scrollStep;
                } else this.scrollOffset = 0;
                g.setClip(offsetX, 0, (int) (getRight() - ax) -
                          offsetX, (int) getBottom());
                getStyle(slotIndex).drawAligned(g, getText(), offsetX -
                        this.scrollOffset, 0, ((int) getRight()) -
                        offsetX - ax, (int) getBottom(), 6);
            } else
                getStyle(slotIndex).drawAligned(g, getText(), offsetX, 0,
                        (int) (getRight() - ax) - offsetX, (int) getBottom(),
                        getTextAlign());
        }
        g.setClip(x1, y1, x2, y2);
        NinePatch[] buttons = this.buttons;
        if (!isVisibleInTree()) buttons = altButtons;
        aw = this.checked?1:0;
        slotIndex = (int) getBottom() / 2;
        g.translate(ax - (this.iconSize / 2), slotIndex - (this.iconSize / 2));
        buttons[aw].drawNinePatch(g, this.iconSize, this.iconSize);
        g.translate(-(ax - (this.iconSize / 2)), -(slotIndex - (this.iconSize / 2)));
    }

    public final void onItemEvent(int i, Widget w, Object[] o) {
        if (this.group != null) this.group.clearAll();
        super.onItemEvent(i, w, o);
    }

    public final Cursor getGroup() {
        return this.group;
    }

    public final void setGroup(Cursor cursor) {
        GameScreen.logStream.println("setGroup("+cursor+") -> "+this);
        if (this.group != null)
            this.group.remove(this);
        if (cursor != null)
            cursor.add(this);
    }
    
    // Script-callable members are dispatched by the hash of their name
    public final Object callMethod(String name,Object[]args,ScriptContext sc){
        int h;
        switch (h = name.hashCode()) {
            case 644253839:
                return args.length == 1 ? altButtons[((Integer)args[0])
                        .intValue()] : altButtons;
            case -2065456344:
                return args.length == 1 ? buttons[((Integer)args[0])
                        .intValue()] : buttons;
            case 1555006363:
                altButtons[((Integer)args[0]).intValue()] =
                        (NinePatch)args[1];
            break;
            case 1746181529:
                NinePatch[] buttons = this.buttons;
                if (!isVisibleInTree()) buttons = altButtons;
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
