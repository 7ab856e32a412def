/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.VideoControl,
 * which MicroEmulator 2.0.4 lacks. MicroEmulator's players never hand out a
 * VideoControl; the interface is here so VideoControlWrapper compiles.
 * Only the members the project calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	/** Display mode: video is drawn directly onto a Canvas passed as the argument. */
	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	int getDisplayX();

	int getDisplayY();

	void setVisible(boolean visible);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	int getSourceWidth();

	int getSourceHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
