/*
 * Draws one line of text over a background that depends on the widget's state, and scrolls the
 * text back and forth while the widget has focus and the text is wider than the space between its
 * margins. Each instance builds its backgrounds from copy() of the shared DEFAULT_COLORS entries
 * and its text styles from copy() of one DEFAULT_STYLES row, with one entry per paint mode. paint
 * picks the entry from visibility, focus and press state. handleEvent records the activating key
 * and marks a click, and the next paint shows that click as pressed. Scripts reach the same state
 * through callMethod.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingLabel extends Widget  {
    private String text;
    private int textAlign = 3;

    /**
     * Current horizontal text shift in pixels; each focused paint adds scrollStep to it, and it
     * resets to 0 when the label loses focus.
     */
    public int scrollOffset = 0;
    /**
     * Signed scroll increment; paint flips its sign at either end of the overflow, so the text
     * moves back and forth.
     */
    public int scrollStep = 1;
    /**
     * Set by an activating event whose high word is zero; paint uses it to draw the pressed state
     * once and then clears it.
     */
    protected boolean clicked;
    /**
     * Key code of the last activating event; paint keeps the pressed state while the container
     * still counts presses of this key.
     */
    protected int fireKey;
    protected boolean scrolling = true;

    /**
     * Text styles for this instance, one per paint mode, indexed the same way as slots.
     */
    private FontText[] styles;
    /**
     * Row of DEFAULT_STYLES that the styles were built from; the constructor always uses row 0.
     */
    private int styleIndex = 0;
    /**
     * Shared background templates, one per paint mode. Constructors build slots from copy() of
     * each entry, so replacing an entry with setDefaultColors changes only labels built
     * afterwards.
     */
    private static final NinePatch[] DEFAULT_COLORS = new NinePatch[] {
            new NinePatch(new int[] {
                    0xffffff, 0, 0xc6c6c6, 0xc6c6c6
            }),
            new NinePatch(new int[] {
                    0xe10074, 0, 0xe10074, 0xe10074
            }),
            new NinePatch(new int[] {
                    0xe10074, 0, 0xc6c6c6
            }),
            new NinePatch(new int[] {
                    0xffffff,
                    0x888888, 0xc6c6c6, 0xc6c6c6
            })
    };

    /**
     * Shared style table of three rows, each with four styles in paint-mode order; the constructor
     * and callMethod pick a row by styleIndex.
     */
    public static final FontText[][] DEFAULT_STYLES = new FontText[][]{
            new FontText[]{
                    new FontText(0x000000, 0, 0, 0),
                    new FontText(0xffffff, 0, 0, 0),
                    new FontText(0x000000, 0, 0, 0),
                    new FontText(0x888888, 0, 0, 0)
            },
            new FontText[]{
                    new FontText(0x000000, 64, 8, 0),
                    new FontText(0xffffff, 64, 8, 1),
                    new FontText(0x000000, 64, 8, 1),
                    new FontText(0x444444, 64, 8, 0)
            },
            new FontText[]{
                    new FontText(0xffffff, 64, 8, 0),
                    new FontText(0xffffff, 64, 8, 1),
                    new FontText(0xaaaaaa, 64, 8, 1),
                    new FontText(0x444444, 64, 8, 0)
            }
    };

    /**
     * Cases that set state break and then still fall through to super.callMethod, so the
     * superclass also sees those calls; cases that read state return at once.
     */
    public Object callMethod(final String name, final Object[] args, final ScriptContext context) {
        // dispatches script calls by the hash code of the method name
        switch (name.hashCode()) {
        	case -1075116254: return new Integer(this.textAlign); 
        	case 473876374: this.textAlign = ((Integer)args[0]).intValue(); break; 
        	case 1984984239: this.text = (String)args[0]; break; 
        	case -75125341: return this.text; 
        	// Selecting a style row replaces all four styles with copy() of that row's entries; an
        	// index outside 0 to 2 throws an array index exception.
        	case -2002244911: this.styleIndex = ((Integer)args[0]).intValue(); this.styles
                    = new FontText[] {
                            (FontText)DEFAULT_STYLES[this.styleIndex][0].copy(),
                            (FontText)DEFAULT_STYLES[this.styleIndex][1].copy(),
                            (FontText)DEFAULT_STYLES[this.styleIndex][2].copy(),
                            (FontText)DEFAULT_STYLES[this.styleIndex][3].copy() }; break; 
        	case 1682194336: this.styles = (FontText[])args[0]; break; 
        	case -75533115: return this.styles[((Integer)args[0]).intValue()]; 
        	case 1984576465: this.styles[((Integer)args[0]).intValue()] = (FontText)args[1]; break; 
        	case 202196679: this.scrolling = ((Boolean)args[0]).booleanValue(); break; 
        	case 1198566287: return new Boolean(this.scrolling); 
        	case 78356195: this.onBehaviorSet(); break; 
        }
        return super.callMethod(name, args, context);
    }

    /**
     * Slots and styles start from the shared defaults, using row 0 of the style table; the
     * listener and mode go into inherited fields.
     */
    public ScrollingLabel(final float x, final float y, final float width, final float height, final String text, final CommandListener eventListener, final int mode) {
        super(x, y, width, height, false);
        slots = new NinePatch[] {
                (NinePatch) DEFAULT_COLORS[0].copy(), (NinePatch) DEFAULT_COLORS[1].copy(),
                (NinePatch) DEFAULT_COLORS[2].copy(), (NinePatch) DEFAULT_COLORS[3].copy()
        };
        styles = new FontText[] {
                (FontText) DEFAULT_STYLES[styleIndex][0].copy(), (FontText) DEFAULT_STYLES[styleIndex][1].copy(),
                (FontText) DEFAULT_STYLES[styleIndex][2].copy(), (FontText) DEFAULT_STYLES[styleIndex][3].copy()
        };

        this.text = text;
        this.commandListener = eventListener;
        this.mode = mode;
    }

    public final FontText getStyle(final int paintModeID) {
        return styles[paintModeID];
    }

    public final void setStyle(final int paintModeID, final FontText fontText) {
        styles[paintModeID] = fontText;
    }

    public final void setStyles(final FontText defaultStyle, final FontText focusStyle,
            final FontText pressedStyle, final FontText disabledStyle) {
        styles[0] = defaultStyle;
        styles[1] = focusStyle;
        styles[2] = pressedStyle;
        styles[3] = disabledStyle;
    }

    /**
     * Always reads row 0, whatever row an instance uses.
     */
    public final static FontText getDefaultStyle(final int paintModeID) {
        return DEFAULT_STYLES[0][paintModeID];
    }

    /**
     * Replaces entries in the shared table itself, so later constructions and row switches copy
     * from the new entries.
     */
    public final static void setDefaultStyles(final int typefaceID, final FontText[] fontTexts) {
        DEFAULT_STYLES[typefaceID][0] = fontTexts[0];
        DEFAULT_STYLES[typefaceID][1] = fontTexts[1];
        DEFAULT_STYLES[typefaceID][2] = fontTexts[2];
        DEFAULT_STYLES[typefaceID][3] = fontTexts[3];
    }

    public final static FontText getDefaultStyleAt(final int typeIndex, final int styleIndex) {
        return DEFAULT_STYLES[typeIndex][styleIndex];
    }

    public final static void setDefaultColors(final int paintModeID, final NinePatch colors) {
        DEFAULT_COLORS[paintModeID] = colors;
    }

    public final NinePatch getSlot(final int paintModeID) {
        return slots[paintModeID];
    }

    public final void setSlot(final int paintModeID, final NinePatch ninePatch) {
        slots[paintModeID] = ninePatch;
    }

    public final String getText() {
        return text;
    }

    public final void setText(final String text) {
        this.text = text;
    }

    public final int getTextAlign() {
        return textAlign;
    }

    public final void setTextAlign(final int alignment) {
        this.textAlign = alignment;
    }

    /**
     * Only events that Container.keyToDirection maps to 1 are consumed; any other event clears
     * fireKey and returns false, so the container can handle it.
     */
    protected final boolean handleEvent(final long event, final Container container) {
        final int type = Container.keyToDirection((int) event);
        final int keyCode = (int)event;

        if(type == 1) {
            fireKey = keyCode;

            // the listener is notified only when the high word of the event is zero
            if (event >> 32 == 0) {
                // The click flag makes the next paint draw the pressed state even if the key no
                // longer counts as pressed; the listener is called with -1 and null.
                clicked = true;

                if (commandListener != null) {
                    commandListener.onItemEvent(-1, this, null);
                }
            }

            // Returns true even when the high word is nonzero, so such an event is consumed
            // without a click.
            return true;
        }

        fireKey = 0;
        return false;
    }

    public void paint(final Graphics graphics, final Container container) {
        // paint modes: 0 default, 1 focused, 2 pressed, 3 disabled
        final int paintModeID;

        // Invisibility wins over every other state. Pressed comes from a pending click or from the
        // focused widget's fire key still being counted, and clicked is cleared so a click shows
        // for only one paint.
        if (!isVisibleInTree()) {
            paintModeID = 3;
        }
        else if (clicked || (container.getFocus() == this && container.getKeyPressCount(fireKey) != 0)) {
            paintModeID = 2;
            clicked = false;
        } else if (container.getFocus() == this) {
            // Focused but not pressed: the fire key is cleared so a stale code cannot turn on the
            // pressed state later.
            fireKey = 0;
            paintModeID = 1;
        } else {
            paintModeID = 0;
        }

        if (slots[paintModeID] != null) {
            slots[paintModeID].paintFor(this, graphics);
        }

        if (text != null) {
            final FontText fontText = styles[paintModeID];
            int textWidth = fontText.getTextWidth(text);
            int margin = this.margin;

            // With no explicit margin, the current slot supplies one: the length of its color
            // array if it has one, otherwise its measured width; with no slot the margin stays 0.
            if (margin == 0) {
                if (slots[paintModeID] != null) {
                    if (slots[paintModeID].getColors() != null) {
                        margin = slots[paintModeID].getColors().length;
                    } else {
                        margin = slots[paintModeID].measureWidth(false);
                    }
                }
            }

            /* CLIPPING START*/
            final int clip_x = graphics.getClipX();
            final int clip_y = graphics.getClipY();
            final int clip_width = graphics.getClipWidth();
            final int clip_height = graphics.getClipHeight();

            int new_clip_x;
            int new_clip_y;
            int new_clip_width;
            int new_clip_height;

            // Narrows the clip to the text area: the left edge moves in by the margin, and the
            // width and height are capped at the widget's right and bottom edges, never exceeding
            // the caller's clip.
            new_clip_x = clip_x + margin;

            new_clip_width = (int) (getRight() - (margin << 1)) - clip_x;
            new_clip_width = clip_width < new_clip_width ? clip_width : new_clip_width;

            new_clip_y = clip_y;

            new_clip_height = (int) getBottom() - clip_y;
            new_clip_height = clip_height < new_clip_height ? clip_height : new_clip_height;

            graphics.setClip(new_clip_x, new_clip_y, new_clip_width, new_clip_height);
            /* CLIPPING END*/

            if (textWidth > getRight() - (margin << 1) && scrolling) {
                // Scrolling needs both overflow and scrolling enabled, and it advances only while
                // focused. Example: space 100, text 130, step 1: the offset climbs to 31, passes
                // the overflow of 30, and the step becomes -1; it then falls to -1 and the step
                // flips back to 1.
                if(container.getFocus() == this) {
                    scrollOffset += scrollStep;

                    if (scrollOffset > textWidth - (getRight() - (margin << 1)) && scrollStep > 0) {
                        scrollStep = -scrollStep;
                    } else if (scrollOffset < 0 && scrollStep < 0) {
                        scrollStep = -scrollStep;
                    }
                }
                else {
                    // An unfocused label snaps back to the start of its text.
                    scrollOffset = 0;
                }

                // Overflowing text is drawn left aligned and vertically centred, shifted left by
                // the offset, across the full right edge.
                fontText.drawAligned(graphics, text, -scrollOffset + margin, 0, (int)getRight(), (int)getBottom(), Graphics.LEFT | Graphics.VCENTER);
            }
            else {
                // Text that fits is drawn with textAlign within the width between the margins.
                fontText.drawAligned(graphics, text, margin, 0, (int)getRight() - (margin << 1), (int)getBottom(), textAlign);
            }

            /* CLIPPING RESTORE*/
            graphics.setClip(clip_x, clip_y, clip_width, clip_height);
        }
    }

    /**
     * Unlike paint, this never reports the pressed mode 2, and it checks hasFocus rather than the
     * container's focus.
     */
    public final int getPaintMode() {
        final int kind;

        if (!isVisibleInTree()) {
            kind = 3;
        } else if (hasFocus()) {
            kind = 1;
        } else {
            kind = 0;
        }

        return kind;
    }

    public final void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * The first behavior value becomes the text margin before the superclass handles the behavior.
     */
    public final void onBehaviorSet() {
        this.margin = this.behavior.values[0];
        super.onBehaviorSet();
    }
}
