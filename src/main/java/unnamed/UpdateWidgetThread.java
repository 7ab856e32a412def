package unnamed;

// downloads and unpacks the upgrade of a widget after the user accepted it (alerts 103 / 107)
final class UpdateWidgetThread extends Thread {
	private Screen owner;
	private WidgetInfo widget;

	UpdateWidgetThread(Screen caller, WidgetInfo widInfo) {
		owner = caller;
		widget = widInfo;
	}

	public final void run() {
		try {
			WidgetInfoHelper.doWidgetUpdate(widget);
			// Cleared before saving, so the stored widget no longer offers this upgrade.
			widget.hasUpdateAvailable = false;
			widget.userActionType = 0;
			WidgetInfoHelper.getInstance().saveWidget(widget, false);
			AlertWidget.getInstance().closeAfterDelay();
			// open the updated widget
			owner.keyIndex(WidgetInfoHelper.getInstance().indexOf(widget));
		} catch (Exception e) {
			e.printStackTrace();
			owner.resetScreen();
		} finally {
			// Cleared after success and failure alike, so another install can start later.
			WidgetGallery.installThread = null;
		}
	}
}
