/*
 * Updates the separate WNW4BG application when its installed version is older than 1.91. It
 * downloads the descriptor and the archive from the download server named in the configuration
 * document. Both are saved as WNW4BG.jad and WNW4BG.jar under the file helper's base path, and the
 * platform application manager is then asked to install them. An error at any step is logged and
 * ends the update.
 */
package WNW4;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

import unnamed.FileHelper;
import unnamed.GameScreen;

final class BackgroundUpdateThread extends Thread {
	
    private WnwApp owner;
	
	BackgroundUpdateThread(WnwApp parent) {
    	this.owner = parent;
    }

	public final void run() {
		try {
    		ApplicationManager appMan = ApplicationManager.getApplicationManager();
    		Application app = appMan.getApplication("WNW4BG", "KDBTechnology");
    		// Nothing to update when that application is not installed.
    		if (app == null) return;
            String appVersion = app.getProperty("MIDlet-Version");
            float appv = Float.parseFloat(appVersion.trim());
    		
            GameScreen.logStream.println("Current BG Version - " + appVersion.trim() + " " + appv);
            // A version string of "1.9" parses to 1.9 and proceeds, while "1.91" or higher returns
            // here.
            if (!(appv<1.91f)) {
            	return;
            }
    		HttpConnection connection = owner.getWNWConnection(WnwSettings.getInstance().csdDocument.getString("download-server.url") + WnwSettings.getInstance().csdDocument.getString("WNW4BG-client-url"));
    		// openConnection returns the connection to use and its input stream as a two-element
    		// array.
    		Object[] result = owner.openConnection(connection, "GET", "");
    		connection = (HttpConnection) result[0];
    		DataInputStream	dis = (DataInputStream) result[1];
    		
    		// A reply other than 200 aborts before anything is saved.
    		if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    dis.close();
                    connection.close();
                    throw new Exception("WNW4App: doBGUpdate - Unexpected response code - " + connection.getResponseCode() + ":" + connection.getResponseMessage());
    		}
    		String data = WnwApp.readStream(dis);
            if ( dis!= null) {
                dis.close();
            }
    		if (connection != null) {
                connection.close();
            }
            FileHelper.getInstance().saveBytes("WNW4BG.jad", data.getBytes());
    		// The archive URL is the descriptor URL with its last character replaced by "r", so a
    		// URL ending ".jad" ends ".jar".
    		connection = owner.getWNWConnection(WnwSettings.getInstance().csdDocument.getString("download-server.url") + WnwSettings.getInstance().csdDocument.getString("WNW4BG-client-url").substring(0, WnwSettings.getInstance().csdDocument.getString("WNW4BG-client-url").length() - 1) + "r");
    		result = owner.openConnection(connection, "GET", "");
    		connection = (HttpConnection) result[0];
    		dis = (DataInputStream) result[1];
    		
    		if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    dis.close();
                    connection.close();
                    throw new Exception("WNW4App: doBGUpdate - Unexpected response code - " + connection.getResponseCode() + ":" +               connection.getResponseMessage());
    		}
    		try {
                    // With no declared length, the whole stream is read at once and the loop below
                    // never runs because the length is negative. Otherwise a buffer of the
                    // declared size is filled chunk by chunk.
                    byte[] jarBytes = connection.getLength() < 0 ? WnwApp.readBytes(dis) : new byte[(int) connection.getLength()];
                    int totalReadBytes = 0;
                    int readBytes = 0;
                    while (totalReadBytes < (int) connection.getLength()) {
                        readBytes = dis.read(jarBytes, totalReadBytes, (int) connection.getLength() - totalReadBytes);
                        // A stream that ends before the declared length aborts the update, so a
                        // truncated archive is never saved.
                        if (readBytes == -1)
                            throw new Exception("WNW4App: doBGUpdate - Download ended early");
                        totalReadBytes += readBytes;
                    }
                    dis.close();
                    FileHelper.getInstance().saveBytes("WNW4BG.jar", jarBytes);
    		} catch (Exception e) {
                    dis.close();
                    throw e;
    		}
    		GameScreen.logStream.println(FileHelper.getInstance().getBasePath() + "WNW4BG.jad");
    		GameScreen.logStream.println(FileHelper.getInstance().getBasePath() + "WNW4BG.jar");
    		// Both files must already be saved, because the install takes their paths.
    		appMan.installApplication(FileHelper.getInstance().getBasePath() + "WNW4BG.jad", FileHelper.getInstance().getBasePath() + "WNW4BG.jar", true);
    	} catch (Exception e) {
            e.printStackTrace();
            GameScreen.logStream.println(e.getMessage());
    	}
    }
}
