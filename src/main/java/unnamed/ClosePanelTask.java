package unnamed;

// deactivates the widget shown in the window (alert 111 answered "yes") and closes the window
final class ClosePanelTask extends Thread {
	private WidgetWindow window;

	ClosePanelTask(WidgetWindow widgetWindow) {
		window = widgetWindow;
	}

	public final void run() {
		String title = WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle");
		// For "x$y$z" the result is "x" + widget title + "z". With only one '$' the text after it
		// is dropped.
		int first = title.indexOf('$');
		int last = title.indexOf('$', first + 1);
		if (first != -1 || last != -1) {
			// the widget title replaces the part between the two '$' markers
			title = (first > 0 ? title.substring(0, first) : "") + window.info.title + (last > -1 ? title.substring(last + 1) : "");
		}
		try {
			AlertWidget.getInstance().enqueueAlert(114, -1, title, WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtxt"), true);
			WidgetInfoHelper.getInstance().deactivateWidget(window.info);
			WidgetInfoHelper.getInstance().saveWidget(window.info, false);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Waits 250 ms before closing the alert, even after a failure.
				sleep(250);
			} catch (Exception e) {}
			AlertWidget.getInstance().closeAfterDelay();
		}
		// Runs after the finally block, so the window closes even if deactivation failed.
		window.keyIndex(5);
	}
}
