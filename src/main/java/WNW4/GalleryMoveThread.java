/*
 * Re-runs the owner's file-system setup with the alert widget disabled and forced suspension
 * cleared, then saves all widgets and the settings. If saving fails, a gallery download error is
 * logged.
 */
package WNW4;

import unnamed.AlertWidget;
import unnamed.GameScreen;
import unnamed.WidgetInfoHelper;

final class GalleryMoveThread extends Thread {

    private WnwApp owner;
    
    GalleryMoveThread(WnwApp parent) {
    	this.owner = parent;
    }

    public final void run() {
		AlertWidget.getInstance().setEnabled(false);
            WnwSettings.getInstance().forceSuspended = false;
		this.owner.setupFileSystem();
		try {
			WidgetInfoHelper.getInstance().saveAllWidgets();
			AlertWidget.getInstance().setEnabled(false);
            WnwSettings.getInstance().saveSettings();
		} catch (Exception e) {
            e.printStackTrace();
			GameScreen.logStream.print("WNW4App: onNotificationClick - Error downloading gallery to new media card");
			AlertWidget.getInstance().setEnabled(false);
		}
    }
}
