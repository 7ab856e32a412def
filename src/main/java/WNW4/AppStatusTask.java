/*
 * On each timer tick, has the widget helper check and refresh its observers once configuration is
 * loaded.
 */
package WNW4;

import unnamed.WidgetInfoHelper;

public final class AppStatusTask extends java.util.TimerTask {

  public AppStatusTask(WnwApp parent) {
  }

  public final void run() {
    if (WnwSettings.getInstance().csdDocument != null){
      WidgetInfoHelper.getInstance().checkAndRefreshObservers();
    }
  }


}
