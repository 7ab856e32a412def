/*
 * Scans and installs widgets on a background thread, then wakes threads waiting on the shared lock
 * and clears the settings' pre-install flag, even if scanning throws.
 */
package unnamed;

import WNW4.WnwSettings;

public final class PreInstallThread extends Thread {

	private WidgetInfoHelper helper;
	private Object lock = null;

	public PreInstallThread(WidgetInfoHelper helper, Object lock) {
		this.helper = helper;
		this.lock = lock;
	}

	public final void run() {
		try {
			helper.scanAndInstallWidgets();
		} catch (Exception e) {
			GameScreen.logStream.println("WidgetInfoHelper: PreInstallThread - No valid pre-install widgets found");
		}
		// notifyAll needs this lock's monitor held.
		synchronized (lock) {
			lock.notifyAll();
		}
		WnwSettings.getInstance().needsPreInstall = false;
	}

}
