package unnamed;

// "Refresh" in the widget window: reloads the feed, updates the time stamp and rebuilds the content
final class RefreshTask extends Thread {
	private WidgetWindow window;

	RefreshTask(WidgetWindow widgetWindow) {
		window = widgetWindow;
	}

	public final void run() {
		try {
			WidgetInfoHelper.refreshWidgetFeed(window.info, true);
			WidgetWindow.updateTimestamp(window);
		} catch (Exception e) {
			e.printStackTrace();
		}
		window.keyIndex(50);
	}
}
