/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.GUIControl,
 * which MicroEmulator 2.0.4 lacks (it has only the MIDP 2.0 audio subset).
 * Declares only what VideoControl needs.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	/** Display mode: the control hands back a GUI primitive (an lcdui Item). */
	int USE_GUI_PRIMITIVE = 0;

	/** Initialises the display mode; returns the GUI object for that mode, or null. */
	Object initDisplayMode(int mode, Object arg);
}
