/*
 * Opens a URL in an external browser through the content handler registry on its own thread, after
 * letting the owner warn about data cost.
 */
package WNW4;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import unnamed.AlertWidget;
import unnamed.ScriptStopException;

final class BrowserLauncherThread extends Thread {

	private WnwApp owner;
	
	private final String url;

	BrowserLauncherThread(WnwApp parent, String url) {
	  this.owner = parent;
	  this.url = url;
	}

	public final void run() {
		try {
			if (this.owner.checkDataCost(this.url)) {
			    synchronized (AlertWidget.getInstance()) {
			    	// When a cost warning is shown, blocks until the alert widget is notified.
			    	AlertWidget.getInstance().wait();
			    }
			}
			if (!WnwApp.connectionAllowed) {
			    throw new ScriptStopException();
			}
			// invoke returns true when this application must exit for the handler to run; only
			// then is the owner's state changed.
			if (!Registry.getRegistry("WNW4.WNW4Midlet").invoke(new Invocation(this.url, "text/html", "com.opera.browser", true, null))) {
			    return;
			}
			this.owner.setState(-10);
		} catch (ScriptStopException e) {
			return;
	    } catch (Exception e) {
	        e.printStackTrace();
			return;
		}
  }
}
