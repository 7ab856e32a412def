/*
 * Downloads the CSD document on a background thread. The URL is CSD-HOST plus CSD-CONFIG-API plus
 * an encoded user agent, with the $PORTAL-ID$ token replaced by the resolved portal id. The
 * document is applied to the settings, including connectivity defaults, then timestamped and saved
 * to configuration.json. Threads waiting on settings.lock are notified in the finally block
 * whatever the outcome.
 */
package WNW4;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

import unnamed.AlertWidget;
import unnamed.FileHelper;
import unnamed.JsonObject;
import unnamed.OperatorResolver;
import unnamed.ScriptStopException;
import unnamed.TextUtil;

final class CsdDocumentLoader extends Thread  {
	private WnwSettings settings;

	CsdDocumentLoader(WnwSettings settings) {
		this.settings = settings;
	}

	public final void run() {
		// Check network state
		try {
			if (!WnwApp.getInstance2().checkNetwork())
				return;

			// The user agent is the platform property, a space, and the TMO-UserAgent application
			// property, encoded by TextUtil before it is appended.
			String ua = System.getProperty("microedition.platform")
					+ " "
					+ WnwApp.getInstance2().midlet
							.getAppProperty("TMO-UserAgent");
			ua = TextUtil.encode(ua);
			final StringBuffer url = new StringBuffer(this.settings.csdConfig
					.getString("CSD-HOST")
					+ this.settings.csdConfig.getString("CSD-CONFIG-API") + ua);
			// Resolve tokens
			final int idx = url.toString().indexOf("$PORTAL-ID$");
			// Only the first occurrence of the token is replaced. If it starts at index 20, its 11
			// characters are deleted and the lowercased portal id is inserted at index 20.
			if (idx != -1) url.delete(idx, idx + "$PORTAL-ID$".length());
			if (idx != -1) url.insert(idx, OperatorResolver.getInstance().resolvePortalId(
					WnwApp.countryPrefix).toLowerCase());

			final HttpConnection con = WnwApp
					.getInstance2().getWNWConnection(url.toString());

			// The response status is not checked, so whatever body arrives is parsed, and a parse
			// failure lands in the generic catch.
			this.settings.csdDocument = new JsonObject(WnwApp.readStream((DataInputStream) WnwApp
					.getInstance2().openConnection(con, "GET", "")[1]));
			// Apply configuration
			this.settings.applyConfiguration(true);

			// Save document
			this.settings.csdDocument.put("CSD-LAST-MODIFIED", System
					.currentTimeMillis());
			// Saved after applyConfiguration, which has already persisted the derived settings.
			FileHelper.getInstance().saveBytes(
					"configuration.json",
					this.settings.csdDocument.toBytes());
			this.settings.forceSuspended = false;

		} catch (ScriptStopException x) {
			WnwApp.logStream.println("WNWSettings: getCSDDocument - got DataCostException");
			AlertWidget.getInstance().enqueueAlert(
					1000,
					1,
					WnwApp.getInstance2().strings.getString("alertgalleryerrortitle"),
					WnwApp.getInstance2().strings.getString("alertgalleryerrortxt"), false);
			// A ScriptStopException clears forceSuspended, whereas the generic catch below sets
			// it.
			this.settings.forceSuspended = false;
			return;
		} catch (Exception e) {
			WnwApp.logStream.println("WNWSettings: getCSDDocument - got Exception");
			WnwApp.logStream.println(e.getMessage());
			e.printStackTrace();
			AlertWidget.getInstance().enqueueAlert(
					1000,
					1,
					WnwApp.getInstance2().strings.getString("alertgalleryerrortitle"),
					WnwApp.getInstance2().strings.getString("alertgalleryerrortxt"), false);
			this.settings.forceSuspended = true;
			return;
		} finally {
			// Runs on every exit path, including the early return when there is no network.
			synchronized (this.settings.lock) {
				this.settings.lock.notifyAll();
			}
		}
	}
}
