/*
 * On each timer tick, checks notifications once the configuration document has been loaded.
 */
package WNW4;

public final class ServiceCheckTask extends java.util.TimerTask {


   public ServiceCheckTask(WnwApp parent) {
   }

  public final void run() {
    if (WnwSettings.getInstance().csdDocument != null){
      WnwApp.getInstance2().checkNotifications();
    }
  }

}
