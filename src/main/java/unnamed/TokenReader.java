/*
 * Base for event readers whose subclasses supply two calls: peekEvent, which returns the current
 * event, and nextEvent, which advances past it. The helpers here build skipping, matching, text
 * collection and expectation checks on those two calls. Scripts reach the helpers through
 * callMethod, keyed by hash codes of method names.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public abstract class TokenReader extends BaseInterpreter {
    protected boolean processNamespaces = true;

    // consumes events up to the matching end, recursing into nested ones; collects them into events when given
    private void readEvents(Vector events) {
        // The outermost opening event is consumed here without being collected. Each nested type
        // 64 event is collected before the recursive call consumes it.
        this.nextEvent();

        while (true) {
            ParseEvent event = this.peekEvent();
            if (events != null) {
                events.addElement(event);
            }

            switch (event.type) {
                case 8:
                case 16:
                    this.nextEvent();
                    return;
                case 64:
                    this.readEvents(events);
                    break;
                default:
                    this.nextEvent();
                    break;
            }
        }
    }

    public int peekType() {
        ParseEvent event = this.peekEvent();
        return event.type;
    }

    public abstract ParseEvent nextEvent();

    /**
     * Only a matching current event is consumed and returned. Otherwise the ParseException names
     * the event and its line, and rethrow lets checked exceptions escape without a throws clause.
     */
    public final ParseEvent readExpected(int type, String namespace, String name) {
        try {
            if (this.matches(type, namespace, name)) {
                return this.nextEvent();
            }
            throw new ParseException("unexpected: " + this.peekEvent(), null, this.peekEvent().lineNumber, -1);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private boolean matches(int type, String namespace, String name) {
        ParseEvent event = this.peekEvent();
        // A null namespace or name acts as a wildcard, so matches(t, null, null) checks only the
        // type.
        return event.type == type && (namespace == null || namespace.equals(event.getNamespace())) && (name == null || name.equals(event.getName()));
    }

    private void skipIgnorable() {
        while(true) {
            int type = this.peekEvent().type;
            // Stops on the first type other than 1, 2, 32 or 256 and leaves that event current.
            if (type != 1 && type != 2 && type != 32 && type != 256) {
                return;
            }

            this.nextEvent();
        }
    }

    public abstract ParseEvent peekEvent();

    private String readText() {
        StringBuffer buffer = new StringBuffer();

        ParseEvent event;
        while(true) {
            event = this.peekEvent();
            // Appends the text of type 128 and 256 events and consumes any other type silently. It
            // stops before a type 16 event without consuming it.
            switch(event.type) {
                case 16:
                    return buffer.toString();
                case 128:
                case 256:
                    this.nextEvent();
                    buffer.append(event.text);
                    break;
                case 2:
                case 8:
                case 64:
                    throw new RuntimeException("Illegal event: " + event);
                default:
                    this.nextEvent();
            }
        }
    }

    public Object callMethod(String method, Object[] params, ScriptContext context) {
        int hashCode = method.hashCode();
        try {
            if (false) {
                throw (IOException) null;
            }

            if (hashCode == -626890669) {
                return new Integer(this.peekType());
            }

            if (hashCode == 880585872) {
                this.readEvents(null);
                return null;
            }

            if (hashCode == 3436891) {
                // With no parameters this returns the current event. With three parameters it
                // reports a match, and they must be an Integer and two Strings or nulls.
                if (params == null || params.length == 0) {
                    return this.peekEvent();
                }
                return new Boolean(this.matches((Integer) params[0], (String) params[1], (String) params[2]));
            }

            if (hashCode == 3496342) {
                if (params == null || params.length == 0) {
                    return this.nextEvent();
                }
                return this.readExpected((Integer) params[0], (String) params[1], (String) params[2]);
            }

            if (hashCode == -867543069) {
                return this.readText();
            }

            if (hashCode == -867531180) {
                this.readEvents((Vector) params[0]);
                return null;
            }

            if (hashCode == 751625733) {
                this.processNamespaces = (Boolean) params[0];
                return null;
            }

            if (hashCode == 3532159) {
                this.skipIgnorable();
            }

            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * E is inferred as an unchecked type at the call site, so any Throwable is thrown unchanged.
     * The RuntimeException return type only lets callers write throw.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
