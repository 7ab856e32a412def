/*
 * Refreshes the cached CSD configuration on a background thread. It fetches the configuration from
 * its CSD-CONFIG-LOCATION entry with If-Modified-Since, strips a trailing slash from CSD-HOST,
 * timestamps it and saves it to csdconfig.json. It then asks the settings to check the CSD
 * document, which may start the document loader. Threads waiting on settings.lock are woken when
 * this thread ends, unless the document loader was started and will wake them itself.
 */
package WNW4;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

import unnamed.AlertWidget;
import unnamed.HttpConnector;
import unnamed.JsonObject;
import unnamed.ScriptStopException;
import unnamed.FileHelper;

final class CsdConfigLoader extends Thread {

	private WnwSettings settings;

	CsdConfigLoader(WnwSettings settings) {
		this.settings = settings;
	}

	public final void run() {
		// Set to true only when checkCsdDocumentPresence started CsdDocumentLoader, which then
		// takes over notifying the lock.
		boolean chained = false;
		try {
			// Without network the thread returns early, and the finally block still wakes waiters
			// because chained is false.
			if (!WnwApp.getInstance2().checkNetwork())
				return;

			final HttpConnection con = WnwApp.getInstance2()
					.getWNWConnection(
							this.settings.csdConfig
									.getString("CSD-CONFIG-LOCATION"));
			// Check if updated
			if (this.settings.csdConfig.getLong("CSD-LAST-MODIFIED", 0) != 0)
				con.setRequestProperty("If-Modified-Since", HttpConnector
						.formatHttpDate(this.settings.csdConfig
								.getLong("CSD-LAST-MODIFIED")));
			// Open connection
			final DataInputStream input = (DataInputStream) WnwApp.getInstance2().openConnection(con, "GET", "")[1];
			// On 304 the current config is kept. Any other status parses the body as a new config,
			// and a body that is not JSON throws into the generic catch.
			if (con.getResponseCode() != HttpConnection.HTTP_NOT_MODIFIED) this.settings.csdConfig = new JsonObject(WnwApp.readStream(input));
			// For example, a host ending in "/" loses that slash, so CsdDocumentLoader can append
			// CSD-CONFIG-API to it directly.
			if (this.settings.csdConfig.getString("CSD-HOST").endsWith("/"))
				this.settings.csdConfig
						.put("CSD-HOST", this.settings.csdConfig.getString(
								"CSD-HOST").substring(
								0,
								this.settings.csdConfig.getString("CSD-HOST")
										.length() - 1));
			// The timestamp is set to now even after a 304. This restarts the 24-hour age that
			// needsCsdConfigUpdate and checkCsdConfigPresence test.
			this.settings.csdConfig.put("CSD-LAST-MODIFIED", System
					.currentTimeMillis());
			FileHelper.getInstance().saveBytes(
					"csdconfig.json",
					this.settings.csdConfig.toBytes());
			this.settings.forceSuspended = false;
			chained = this.settings.checkCsdDocumentPresence();
		} catch (ScriptStopException x) {
			// A ScriptStopException clears the suspension, shows the gallery error alert and
			// returns; waiters are notified here and again in finally.
			this.settings.forceSuspended = false;
			AlertWidget.getInstance().enqueueAlert(
					1000,
					1,
					WnwApp.getInstance2().strings.getString("alertgalleryerrortitle"),
					WnwApp.getInstance2().strings.getString("alertgalleryerrortxt"), false);
			synchronized (this.settings.lock) {
				this.settings.lock.notifyAll();
			}
			WnwApp.logStream.println("WNWSettings: getCSDConfig - got DataCostException");
			return;
		} catch (Exception e) {
			WnwApp.logStream.println("WNWSettings: getCSDConfig - got Exception");
			WnwApp.logStream.println(e.getMessage());
			e.printStackTrace();
			// Any other failure leaves the settings suspended, so forceSuspended stays true until
			// a later load succeeds.
			this.settings.forceSuspended = true;
			AlertWidget.getInstance().enqueueAlert(
					1000,
					1,
					WnwApp.getInstance2().strings.getString("alertgalleryerrortitle"),
					WnwApp.getInstance2().strings.getString("alertgalleryerrortxt"), false);
			synchronized (this.settings.lock) {
				this.settings.lock.notifyAll();
			}
		} finally {
			// Wake the waiting thread unless the document loader took over
			if (!chained)
				synchronized (this.settings.lock) {
					this.settings.lock.notifyAll();
				}
		}

	}
}
