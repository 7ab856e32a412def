/*
 * Integer point that scripts read and change through callMethod.
 */
package unnamed;

public final class Point extends BaseInterpreter {
    public int x, y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final Object callMethod(String name, Object[] args, ScriptContext sc) {
        // Selects by the name's hash code; setters expect an Integer in args[0], and unmatched
        // names fall through to the superclass.
        switch (name.hashCode()) {
            case 3169218: // getX
                return new Integer(x);
            case 3169219: // getY
                return new Integer(y);
            case 3526710: // setX
                x = ((Integer) args[0]).intValue();
                return null;
            case 3526711: // setY
                y = ((Integer) args[0]).intValue();
                return null;
        }
        return super.callMethod(name, args, sc);
    }
}
