/*
 * Lets scripts set and read the level and mute state of a media VolumeControl, choosing the
 * operation from the hash code of the method name. Getters return boxed values; setters, unmatched
 * names and calls whose exception is printed return null.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.control.VolumeControl;

public final class VolumeControlWrapper extends ControlWrapper {

    public VolumeControlWrapper(Control control) {
        super(control);
    }

    /**
     * Each case casts the wrapped Control to VolumeControl, so any other control type throws
     * ClassCastException, which is caught and gives null.
     */
    public final Object callMethod(String name, Object[] params, ScriptContext callContext) {
        try {
            switch (name.hashCode()) {
                case 1397578818:
                    ((VolumeControl) control).setLevel((Integer) params[0]);
                    break;

                case 1398977065:
                    ((VolumeControl) control).setMute(((Boolean) params[0]).booleanValue());
                    break;

                case 1958691278:
                    return new Integer(((VolumeControl) control).getLevel());

                case 2065669729:
                    return new Boolean(((VolumeControl) control).isMuted());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
