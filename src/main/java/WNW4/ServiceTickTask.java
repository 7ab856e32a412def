/*
 * Checks for an update on each tick once the configuration document is loaded.
 */
package WNW4;

public final class ServiceTickTask extends java.util.TimerTask {


  public ServiceTickTask(WnwApp parent) {
  }

  public final void run() {
    if (WnwSettings.getInstance().csdDocument != null){
      WnwApp.getInstance2().checkForUpdate();
    }
  }
}
