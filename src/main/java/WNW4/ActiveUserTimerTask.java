/*
 * Periodically reports that the user is active. On each timer tick, once the configuration
 * document is loaded and its counting period has passed since the last report, it posts an event
 * to the gallery server and records the time. The owner's key-press marker is updated after every
 * tick.
 */
package WNW4;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimerTask;

import javax.microedition.io.HttpConnection;

import unnamed.ScriptStopException;

public final class ActiveUserTimerTask extends TimerTask {

  private WnwApp owner = null;

  public ActiveUserTimerTask(WnwApp parent) {
    owner=parent;
  }

  public final void run() {
    try {
      if (WnwSettings.getInstance().csdDocument !=null){
        // The period is configured in seconds, so 3600 becomes 3,600,000 ms before it is compared
        // with the elapsed time.
        if ((System.currentTimeMillis() - WnwSettings.getInstance().lastActiveUserTime) > ((Integer)WnwSettings.getInstance().csdDocument.get("active-user-counting.counting-period")).longValue() * 1000){
          HttpConnection evtURLConn = WnwApp.getInstance2().getWNWConnection(WnwSettings.getInstance().galleryServer + WnwSettings.getInstance().csdDocument.getString("api-definitions.postevents"));
          if (!WnwApp.connectionAllowed){
            evtURLConn.close();
			 throw new ScriptStopException();
          }

          evtURLConn.setRequestMethod(HttpConnection.POST);
          DataOutputStream out = evtURLConn.openDataOutputStream();
          out.write("event type=\"USER_IS_ACTIVE\"".getBytes());

          Object[] result = WnwApp.getInstance2().resolveRedirects(evtURLConn, evtURLConn.openDataInputStream());
          String response = WnwApp.getInstance2().readStream((DataInputStream)result[1]);
          out.close();
          ((HttpConnection)result[0]).close();

          WnwApp.logStream.println("WNW4App: ActiveUserTimerTask - " + response);

          // Set only after a successful post, so a failed send is retried on the next tick.
          WnwSettings.getInstance().lastActiveUserTime = System.currentTimeMillis();
        }
      }
    }
    catch (Exception ex){
    }
    // Runs even when sending fails, because exceptions are caught above.
    owner.markKeyPressed(0);
  }
}
