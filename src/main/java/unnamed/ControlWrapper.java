/*
 * Holds a media Control for subclasses to cast and call from scripts.
 */
package unnamed;

import javax.microedition.media.Control;

public class ControlWrapper extends BaseInterpreter {
    Control control = null;

    public ControlWrapper(Control control) {
        this.control = control;
    }
}
