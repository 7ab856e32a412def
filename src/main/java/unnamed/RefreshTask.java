package unnamed;

// "Refresh" in the widget window: reloads the feed (widgets that have one), updates the time stamp and
// rebuilds the content; a failed download shows the feed update error
final class RefreshTask extends Thread {
	private WidgetWindow window;

	RefreshTask(WidgetWindow widgetWindow) {
		window = widgetWindow;
	}

	public final void run() {
		try {
			// Widgets without a feed skip the download.
			if (!window.info.noFeed) {
				WidgetInfoHelper.refreshWidgetFeed(window.info, true);
				WidgetWindow.updateTimestamp(window);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AlertWidget.getInstance().showFeedUpdateError();
		}
		// Reached both after success and after a failed download.
		window.keyIndex(50);
	}
}
