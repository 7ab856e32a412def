/*
 * Downloads and installs a new version of this application. It fetches the archive from the
 * download server named in the configuration document and shows progress on the alert widget's
 * progress bar. The archive is saved as WNW4.jar and installed together with WNW4.jad from the
 * same base path. On success the next upgrade check time is set one poll interval ahead. On any
 * failure the streams are closed, that time is reset to zero and the application exits.
 */
package WNW4;

import com.sonyericsson.ams.ApplicationManager;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

import unnamed.AlertWidget;
import unnamed.FileHelper;
import unnamed.GameScreen;

final class ClientUpdateThread extends Thread {
	
    private WnwApp owner;
    
    ClientUpdateThread(WnwApp parent) {
    	this.owner = parent;
    }

    public final void run() {
		HttpConnection connection = null;
		DataInputStream dis = null;
		try {
			// The archive URL is the client URL with its last character replaced by "r".
			connection = this.owner.getWNWConnection(WnwSettings.getInstance().csdDocument.getString("download-server.url") + WnwSettings.getInstance().csdDocument.getString("WNW4-client-url").substring(0, WnwSettings.getInstance().csdDocument.getString("WNW4-client-url").length() - 1) + "r");
			Object[] result = this.owner.openConnection(connection, "GET", "");
			connection = (HttpConnection) result[0];
			dis = (DataInputStream) result[1];
			
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				dis.close();
				connection.close();
				throw new Exception("WNW4App: doClientUpdate - Unexpected response code - " + connection.getResponseCode() + ":" +               connection.getResponseMessage());
			}
			try {
				// Without a declared length, the stream is read whole and the loop is skipped;
				// otherwise the buffer is filled up to the declared size.
				byte[] jarBytes = connection.getLength() < 0 ? WnwApp.readBytes(dis) : new byte[(int) connection.getLength()];
				int totalReadBytes = 0;
				int readBytes = 0;

				while (totalReadBytes < (int) connection.getLength()) {
	                if (AlertWidget.getInstance().getProgressBar() != null) {
	                    // Percent done, so 50,000 of 200,000 bytes gives 25.
	                    GameScreen.logStream.println("Setting status to " + (int) ((float) totalReadBytes * 100f / (float) connection.getLength()));
	                    AlertWidget.getInstance().getProgressBar().setProgress((int) ((float) totalReadBytes * 100f / (float) connection.getLength()));
	                }
				    readBytes = dis.read(jarBytes, totalReadBytes, (int) connection.getLength() - totalReadBytes);
				    if (readBytes == -1)
				    	throw new Exception("WNW4App: doClientUpdate - Download ended early");
					totalReadBytes += readBytes;
				}
				dis.close();
				FileHelper.getInstance().saveBytes("WNW4.jar", jarBytes);
			} catch (Exception e) {
				dis.close();
				throw e;
			}
			WnwSettings.getInstance().lastUpgradeCheck = System.currentTimeMillis() + WnwSettings.getInstance().upgradePollInterval;
			WnwSettings.getInstance().saveSettings();
			ApplicationManager.getApplicationManager().installApplication(FileHelper.getInstance().getBasePath() + "WNW4.jad", FileHelper.getInstance().getBasePath() + "WNW4.jar", false);
		} catch (Exception e) {
            e.printStackTrace();
			GameScreen.logStream.println(e.getMessage());
			try {
				if (dis != null) {
					dis.close();
				}
				if (connection != null) {
				    connection.close();
				}
			} catch (Exception ex) {}
			WnwSettings.getInstance().lastUpgradeCheck = 0;
			WnwSettings.getInstance().saveSettings();
			this.owner.exitApp();
		}
    }
}
