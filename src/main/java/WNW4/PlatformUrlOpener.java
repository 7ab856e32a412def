/*
 * Hands a URL to the platform on its own thread after the owner's data-cost check, optionally
 * encoding it first with the text helper. Exceptions, including a refused connection, end the
 * thread silently.
 */
package WNW4;

import unnamed.AlertWidget;
import unnamed.ScriptStopException;
import unnamed.TextUtil;

final class PlatformUrlOpener extends Thread {
	
    private WnwApp owner;

    private final String url;
    
    private final boolean needsEncoding;

    PlatformUrlOpener(WnwApp parent, String url, boolean needsEncoding) {
    	this.owner = parent;
    	this.url = url;
    	this.needsEncoding = needsEncoding;
    }

    public final void run() {
		try {
	    	if (this.owner.checkDataCost(this.url)) {
				// Waits here for the alert widget to be notified after a cost warning.
				synchronized (AlertWidget.getInstance()) {
				    AlertWidget.getInstance().wait();
		    	}
			}
			if (!WnwApp.connectionAllowed) {
			    throw new ScriptStopException();
			}
			if (this.needsEncoding) {
	            this.owner.midlet.platformRequest(TextUtil.encode(this.url));
			} else {
	            this.owner.midlet.platformRequest(this.url);
			}
		} catch (ScriptStopException e) {
		} catch (Exception e) {
		}
    }
}
