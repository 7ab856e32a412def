/*
 * Runs off the UI thread to deactivate the widget selected in the owning screen. It builds an
 * alert title from a localized template, shows the alert, deactivates the widget, resets scripting
 * and saves the widget with false. The alert is closed after a 250 ms pause, even when a step
 * throws.
 */
package unnamed;

final class WidgetDeactivateThread extends Thread {
	private Screen owner;
	WidgetDeactivateThread(Screen caller)   {
		owner = caller;
	}
	
	public final void run()   {
		String title = WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle");
		// The widget title replaces the text between the first two '$': "Removing $x$ now" becomes
		// "Removing " + title + " now". With only one '$' the suffix is dropped.
		int subPoint = title.indexOf('$');
		int subPoint2 = title.indexOf('$', subPoint+1);
		if(subPoint == -1 && subPoint2 == -1)  {
			title = WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle");
		}
		else  {
			String alertTitle = "";
			alertTitle += subPoint > 0 ? WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").substring(0, subPoint) : "";
			// owner.selectedIndex is read again at each use, so it must keep pointing at the same
			// widget until the thread ends.
			alertTitle += ((WidgetInfo)WidgetInfoHelper.getInstance().items[owner.selectedIndex]).title;
			alertTitle += subPoint2 > -1 ? WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").substring(subPoint2+1) : "";
			title = alertTitle;
		}
		try  {
			AlertWidget.getInstance().enqueueAlert(114, -1, title, WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtxt"), true);
			WidgetInfoHelper.getInstance().deactivateWidget((WidgetInfo)WidgetInfoHelper.getInstance().items[owner.selectedIndex]);
			// Reset the script engine
			WNW4.WnwApp.getInstance2().resetScripting();
			// Resave the widget configuration
			WidgetInfoHelper.getInstance().saveWidget((WidgetInfo)WidgetInfoHelper.getInstance().items[owner.selectedIndex], false);
		} catch (Exception e)  {
			e.printStackTrace();
		} finally  {
			try  {
				// Short pause before closing the alert.
				sleep(250);
			} catch (Exception e)   {}
			AlertWidget.getInstance().closeAfterDelay();
		}
	}
}
