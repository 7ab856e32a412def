package unnamed;

/**
 * Thread that removes the selected widget, saves the installed list and
 * closes the alert once the work is done.
 */
final class StartupLoader extends Thread {

	/** The canvas instance associated with this loading thread. */
	private Screen canvas;

	/**
	 * @param canvas
	 *            canvas to which this loading thread is associated with
	 */
	StartupLoader(Screen canvas) {
		this.canvas = canvas;
	}

	/**
	 * Run method of the loader thread. Drives the following sequence, pausing
	 * half a second before each step:
	 * 
	 * <ol>
	 * <li>Removes the selected widget</li>
	 * <li>Saves the installed widget list</li>
	 * <li>Moves the widget window below the screen and keeps the selection
	 * inside the widget count</li>
	 * <li>Closes the alert</li>
	 * </ol>
	 * 
	 */
	public void run() {
		int widgetCount;
		try {
			try {
				// An interrupted pause is only logged, and the sequence goes on.
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			WNW4.WnwApp.updateProgress(20);
			WidgetInfoHelper.getInstance().removeWidget(canvas.selectedIndex);

			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			WNW4.WnwApp.updateProgress(50);
			WidgetInfoHelper.getInstance().saveInstalledList();

			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			WNW4.WnwApp.updateProgress(75);
			// Parks a 40x40 window centred below the bottom edge. Example: getRight() 240 gives x
			// 100.
			if (canvas.focusWidget != null) {
				canvas.focusWidget.keyIndex(5);
				canvas.focusWidget.setBounds((canvas.getRight() - 40) / 2, canvas
						.getBottom(), 40, 40, false);
			}

			// The selection is clamped after the removal. With no widgets left it becomes -1.
			if (canvas instanceof WidgetGrid) {
				widgetCount = WidgetInfoHelper.getInstance().getWidgetCount();
				if (canvas.selectedIndex >= widgetCount)
					canvas.selectedIndex = widgetCount - 1;
			}

			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			WNW4.WnwApp.updateProgress(99);
			AlertWidget.getInstance().closeAfterDelay();
			
		} catch (ScriptStopException sse) {
			
			// A stopped script gets a shorter pause and closes the alert without an error message.
			try {
				sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			AlertWidget.getInstance().closeAfterDelay();
			
		} catch (Exception ex) {
			// Any other exception also reports a feed update error.
			AlertWidget.getInstance().closeAfterDelay();
			AlertWidget.getInstance().showFeedUpdateError();

		} catch(Error err) {
			// Errors reinitialise the app instead of closing the alert.
			WNW4.WnwApp.getInstance2().onInit();
		}
	}

}
