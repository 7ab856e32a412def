/*
 * Exposes an lcdui Graphics to scripts: callMethod maps the hash of a script method name to the
 * matching Graphics call, unwraps Integer arguments through arg and boxes int results. Colour,
 * clip and translation all live in the wrapped Graphics, so what one script call sets stays in
 * force for the next. Names with no matching case go on to BaseInterpreter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The script's Graphics: forwards the drawing calls to the wrapped lcdui Graphics.
public final class GraphicsWrapper extends BaseInterpreter {
    /**
     * Colour, clip and translation are held in this Graphics, not in the wrapper, so settings a
     * script makes persist across its later calls through the same wrapper.
     */
    private final Graphics g;

    public GraphicsWrapper(Graphics g) {
        this.g = g;
    }

    /**
     * Lets Java code draw on the same Graphics the script is using.
     */
    public final Graphics getGraphics() {
        return this.g;
    }

    /**
     * Casts the argument straight to Integer, so a script must pass an int. Any other type throws
     * ClassCastException, and a missing argument throws ArrayIndexOutOfBoundsException.
     */
    private static int arg(Object[] args, int i) {
        return ((Integer) args[i]).intValue();
    }

    // Script-callable members are dispatched by the hash of their name
    public final Object callMethod(String name, Object[] args, ScriptContext sc) {
        // Only the hash of the name is compared, not the name itself. A name with no matching case
        // leaves the switch and is passed to BaseInterpreter.
        switch (name.hashCode()) {
            case 1389555745: // setColor(rgb) or setColor(r, g, b)
                // The argument count picks the overload. Three ints are red, green and blue; any
                // other count reads the first argument as one packed RGB value.
                if (args.length == 3) g.setColor(arg(args, 0), arg(args, 1), arg(args, 2));
                else g.setColor(arg(args, 0));
                return null;
            case 1950668205: // getColor
                return new Integer(g.getColor());
            case -729134585: // fillRect
                g.fillRect(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3));
                return null;
            case -826951352: // drawRect
                g.drawRect(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3));
                return null;
            case -827125928: // drawLine
                g.drawLine(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3));
                return null;
            case -2035501489: // fillRoundRect
                g.fillRoundRect(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5));
                return null;
            case 137996206: // drawRoundRect
                g.drawRoundRect(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5));
                return null;
            case -854820401: // fillArc
                g.fillArc(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5));
                return null;
            case 1912970862: // drawArc
                g.drawArc(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5));
                return null;
            case 462434475: // fillTriangle
                g.fillTriangle(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5));
                return null;
            case 126236279: // drawImage(image, x, y, anchor)
                // With only image, x and y the anchor defaults to TOP | LEFT, so x, y is the
                // image's top-left corner; drawString below uses the same default.
                g.drawImage((Image) args[0], arg(args, 1), arg(args, 2), args.length > 3 ? arg(args, 3) : Graphics.TOP | Graphics.LEFT);
                return null;
            case -131187368: // drawRegion(image, x, y, w, h, transform, dx, dy, anchor)
                g.drawRegion((Image) args[0], arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5), arg(args, 6), arg(args, 7), arg(args, 8));
                return null;
            case -88377739: // drawString(text, x, y, anchor)
                g.drawString((String) args[0], arg(args, 1), arg(args, 2), args.length > 3 ? arg(args, 3) : Graphics.TOP | Graphics.LEFT);
                return null;
            case 1984484050: // setClip
                g.setClip(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3));
                return null;
            case 917719380: // clipRect
                g.clipRect(arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3));
                return null;
            case 1950575954: // getClipX
                return new Integer(g.getClipX());
            case 1950575955: // getClipY
                return new Integer(g.getClipY());
            case -1620337248: // getClipWidth
            // Width and height report the current clip size, not the screen size, so they shrink
            // after setClip or clipRect.
            case 1968952336: // getWidth: the drawable area
                return new Integer(g.getClipWidth());
            case 876158093: // getClipHeight
            case 474985501: // getHeight
                return new Integer(g.getClipHeight());
            case 1052832078: // translate
                g.translate(arg(args, 0), arg(args, 1));
                return null;
            case -2019692352: // getTranslateX
                return new Integer(g.getTranslateX());
            case -2019692351: // getTranslateY
                return new Integer(g.getTranslateY());
        }
        return super.callMethod(name, args, sc);
    }
}
