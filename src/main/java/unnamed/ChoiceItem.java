/*
 * A single-line text input widget drawn over a background for each state. handleEvent turns key
 * presses into edits: multi-tap letters through typeKey, a mode change, or deletion of the last
 * character. paint draws the background, then the text or a grey hint, then a blinking caret while
 * focused. Styles and backgrounds are indexed by state; paint picks 1 when focused, 3 when not
 * visible in the tree, and 0 otherwise. A new instance copies the current mode-0 styles and the
 * default backgrounds, so changes to the defaults affect only widgets built later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Single-line text field; keys 0-9 enter letters by multi-tap, # switches the input mode, clear deletes.
public class ChoiceItem extends Widget {
    // multi-tap letters of the keys 0-9 in the three input modes (lang.json "charsets" replaces them)
    public static String[][] charsets = new String[][] {
        { " 0", ".,?!'-@/:1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" },
        { " 0", ".,?!'-@/:1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" },
        { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" }
    };
    /**
     * Time window in milliseconds in which pressing the same key again cycles the last letter
     * instead of appending a new one.
     */
    private static final long TAP_TIMEOUT = 1000L;

    private static final FontText[][] DEFAULT_STYLES = new FontText[][] {
        { new FontText(0x000000, 64, 8, 0), new FontText(0x000000, 64, 8, 0),
          new FontText(0x000000, 64, 8, 0), new FontText(0x888888, 64, 8, 0) },
        { new FontText(0x000000, 64, 8, 0), new FontText(0x000000, 64, 8, 0),
          new FontText(0x000000, 64, 8, 0), new FontText(0x888888, 64, 8, 0) },
        { new FontText(0x000000, 64, 8, 0), new FontText(0x000000, 64, 8, 0),
          new FontText(0x000000, 64, 8, 0), new FontText(0x888888, 64, 8, 0) }
    };
    private static final NinePatch[] DEFAULT_COLORS = new NinePatch[] {
        new NinePatch(new int[] { 0xffffff, 0xc6c6c6 }),
        new NinePatch(new int[] { 0xffffff, 0xe10074 }),
        new NinePatch(new int[] { 0xffffff, 0xc6c6c6 }),
        new NinePatch(new int[] { 0xe6e6e6, 0xc6c6c6 })
    };

    private String text;
    private String hint = null;
    private FontText[] styles;
    private boolean editable = true;
    private boolean scrolling = false;
    private int alignment = Graphics.LEFT | Graphics.VCENTER;
    private int inputMode = 0;
    /**
     * The digit of the previous tap. It is reset to -1 after any other edit, so the next tap
     * always appends.
     */
    private int lastKey = -1;
    private int tapIndex = 0;
    private long lastTapTime = 0;
    private int caretTicks = 0;

    public ChoiceItem(float x, float y, float width, float height, String text, Container owner) {
        super(x, y, width, height, false);
        this.text = text == null ? "" : text;
        this.slots = new NinePatch[] {
            (NinePatch) DEFAULT_COLORS[0].copy(), (NinePatch) DEFAULT_COLORS[1].copy(),
            (NinePatch) DEFAULT_COLORS[2].copy(), (NinePatch) DEFAULT_COLORS[3].copy()
        };
        this.styles = new FontText[] { DEFAULT_STYLES[0][0], DEFAULT_STYLES[0][1],
                                       DEFAULT_STYLES[0][2], DEFAULT_STYLES[0][3] };
    }

    public static void setDefaultStyles(int mode, FontText[] set) {
        for (int i = 0; i < 4; i++)
            DEFAULT_STYLES[mode][i] = set[i];
    }

    public static void setDefaultColors(int state, NinePatch colors) {
        DEFAULT_COLORS[state] = colors;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
        this.lastKey = -1;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setSelectable(boolean selectable) {
        setFocusable(selectable);
    }

    public final void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public final FontText getStyle(int state) {
        return this.styles[state];
    }

    public final void setStyle(int state, FontText style) {
        this.styles[state] = style;
    }

    public final int getAlignment() {
        return this.alignment;
    }

    // Advances the caret blink; true while the caret is shown.
    public final boolean updateCaret() {
        // The tick cycles through 0 to 19, one step per call; the caret shows for ten calls and is
        // hidden for the next ten.
        this.caretTicks = (this.caretTicks + 1) % 20;
        return this.caretTicks < 10;
    }

    protected boolean handleEvent(long event, Container c) {
        // The low 32 bits carry the key code, and a high word of 1 marks a press. Releases of
        // handled keys also return true.
        int key = (int) event;
        boolean down = event >> 32 == 1;
        // A read-only field returns false for every key.
        if (!this.editable)
            return false;
        // Character codes 48 to 57 are '0' to '9', so key - 48 picks the charset entry.
        if (key >= 48 && key <= 57) {
            if (down)
                typeKey(key - 48, System.currentTimeMillis());
            return true;
        }
        if (key == 35) {
            if (down) {
                // Cycles through the charsets.length modes (3 by default) and breaks any multi-tap
                // sequence.
                this.inputMode = (this.inputMode + 1) % charsets.length;
                this.lastKey = -1;
            }
            return true;
        }
        if (key == 23) {
            if (down && this.text.length() > 0) {
                this.text = this.text.substring(0, this.text.length() - 1);
                this.lastKey = -1;
            }
            return true;
        }
        return false;
    }

    // Multi-tap: the same key again within the timeout replaces the last letter by the next one.
    final void typeKey(int digit, long now) {
        String letters = charsets[this.inputMode][digit];
        // In mode 0, key 2 gives "abc2". Taps at 0, 400 and 900 ms give a, then b, then c, and a
        // fourth tap at 1300 ms cycles to '2'. A tap 1000 ms or more after the last one appends a
        // new 'a', and so does any tap on an empty text.
        if (digit == this.lastKey && now - this.lastTapTime < TAP_TIMEOUT && this.text.length() > 0) {
            this.tapIndex = (this.tapIndex + 1) % letters.length();
            this.text = this.text.substring(0, this.text.length() - 1) + letters.charAt(this.tapIndex);
        } else {
            this.tapIndex = 0;
            this.text = this.text + letters.charAt(0);
        }
        this.lastKey = digit;
        this.lastTapTime = now;
    }

    protected void paint(Graphics g, Container c) {
        int state;
        if (!isVisibleInTree()) state = 3;
        else if (c.getFocus() == this) state = 1;
        else state = 0;
        if (getSlot(state) != null)
            getSlot(state).paintFor(this, g);

        int margin = this.margin;
        // With no margin of its own, the inset comes from the current state's background: its
        // colour count if it has colours, otherwise its measured width.
        if (margin == 0 && getSlot(state) != null)
            margin = getSlot(state).getColors() != null ? getSlot(state).getColors().length
                                                        : getSlot(state).measureWidth(false);
        int width = (int) getRight() - (margin << 1);
        FontText font = this.styles[state];
        String s = this.text;
        // An empty field shows the hint in style 3, except while focused.
        if (s.length() == 0 && state != 1 && this.hint != null) {
            s = this.hint;
            font = this.styles[3];
        }
        int x = margin;
        int textWidth = font.getTextWidth(s);
        // When scrolling is on and the text overflows, it shifts left so its end stays visible: a
        // width of 100 and text 130 wide place it at margin - 30.
        if (this.scrolling && textWidth > width)
            x -= textWidth - width;

        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // The clip is saved, narrowed to the text box so shifted text does not cover the border,
        // and restored at the end.
        g.clipRect(margin, 0, width, (int) getBottom());
        font.drawAligned(g, s, x, 0, width, (int) getBottom(), this.alignment);
        if (state == 1 && this.editable && updateCaret()) {
            // The caret sits right after the text, centred vertically over one line height.
            int cx = x + (s == this.text ? textWidth : 0);
            int h = font.getLineHeight();
            int cy = ((int) getBottom() - h) / 2;
            g.setColor(0);
            g.drawLine(cx, cy, cx, cy + h);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public Object callMethod(String name, Object[] args, ScriptContext sc) {
        switch (name.hashCode()) {
            // One name hash returns the text and another calls setText with the first argument
            // cast to String; every other name goes to the base widget.
            case -75125341:
                return this.text;
            case 1984984239:
                setText((String) args[0]);
                return null;
        }
        return super.callMethod(name, args, sc);
    }
}
