/*
 * Checks roaming on each timer tick, without checking configuration first.
 */
package WNW4;

public final class ServiceRefreshTask extends java.util.TimerTask {


  public ServiceRefreshTask(WnwApp parent) {
  }


  public final void run() {
    WnwApp.getInstance2().checkRoaming();
  }


}
