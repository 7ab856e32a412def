/*
 * Draws a one-color line as a non-focusable Widget, and lets scripts set or read that color; every
 * script call also goes on to Widget's callMethod.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class VerticalLine extends Widget {
    private int color;

    public VerticalLine(float left, float top, float width, float bottomY, int color) {
        // Top moves up one and the height grows by one: top 10 and bottomY 20 give top 9 and
        // height 11.
        super(left, top - 1, width, bottomY - top + 1, false);
        setFocusable(false);
        this.color = color;
    }

    protected final void paint(Graphics g, Container container) {
        g.setColor(color);
        // Drawn in local coordinates from the origin to (getRight, getBottom - 1).
        g.drawLine(0, 0, (int) getRight(), (int) (0 + getBottom()) - 1);
    }

    public final Object callMethod(String command, Object[] params, ScriptContext context) {
        switch (command.hashCode()) {
            // Setting the color breaks out to the super call, so Widget also receives the command.
            case 1389555745:
                color = (Integer) params[0];
                break;

            case 1950668205:
                return new Integer(color);
        }

        return super.callMethod(command, params, context);
    }
}
