/*
 * Runs off the UI thread to open a widget. It may wait for configuration and for connection
 * consent, shows an alert when an update is pending, and activates an inactive widget. It then
 * starts the gallery loader for index 0 or builds a WidgetWindow for any other index. Its waits
 * end only when other code calls notify on the settings lock or on the AlertWidget instance, and
 * most failure paths end in canvas.resetScreen.
 */
package unnamed;

/**
 * Prepares a widget for display: waits for the configuration and for the
 * user's permission to connect, reports pending widget updates and then
 * opens the gallery or the widget window.
 */
final class WidgetUpdateThread extends Thread {
	
	/** The canvas instance to which this thread is associated with. */
	private Screen canvas;
	
	/** The index of the widget for which update takes place. */
	private final int index;

	/**
	 * @param canvas canvas to which this thread is associated with
	 * @param index index of the widget to update
	 */
	WidgetUpdateThread(Screen canvas, int index) {
		this.canvas = canvas;
		this.index = index;
	}

	public void run() {
		try {
			// Configuration work runs only when no document is loaded or an update is due. A
			// spinning icon built from skin image 3 shows meanwhile, and that skin slot is cleared
			// once the sprite holds the image.
			if(WNW4.WnwSettings.getInstance().csdDocument == null || WNW4.WnwSettings.getInstance().needsCsdConfigUpdate()) {
				TiledImageSprite loadingIcon = new TiledImageSprite((canvas.getRight() - 36.0f) / 2,
						(canvas.getBottom() - 25.0f) / 2, 36.0f, 36.0f,
						WNW4.WnwApp.getInstance2().skin.getImage(3), 8, false);
				canvas.addChild(loadingIcon);
				WNW4.WnwApp.getInstance2().skin.setImage(3, null);
				loadingIcon.setName("LoadingIcon");
				loadingIcon.setUpdater(new Tween(loadingIcon, 8));
				loadingIcon.getUpdater().setStartFrame(0);
				loadingIcon.getUpdater().setEndFrame(8);
				loadingIcon.getUpdater().setLooping(true);
				loadingIcon.getUpdater().start();
				// Blocks only when checkCsdConfigPresence returns true, and stays blocked until
				// some thread notifies the same lock. Checking and waiting under one monitor keeps
				// a notify from slipping in between them.
				synchronized(WNW4.WnwSettings.getInstance().lock) {
					if(WNW4.WnwSettings.getInstance().checkCsdConfigPresence())
					WNW4.WnwSettings.getInstance().lock.wait();
				}
				
				if(canvas.findByName("LoadingIcon") != null) {
					canvas.removeChild(canvas.findByName("LoadingIcon"));
				}
				
				// Either check throws ScriptStopException, which the handler below answers with
				// resetScreen.
				if(!WNW4.WnwApp.connectionAllowed) {
					throw new ScriptStopException();
				}
				
				if(WNW4.WnwSettings.getInstance().forceSuspended) {
					throw new ScriptStopException();
				}
			} 

			// The empty branch goes on at once when the setting for the current roaming state
			// allows connecting or checkDataCost returns false. Otherwise the thread waits until
			// AlertWidget is notified.
			if((WNW4.WnwApp.getInstance2().isRoaming() && WNW4.WnwSettings.getInstance().connectRoaming) || 
					(!WNW4.WnwApp.getInstance2().isRoaming() && WNW4.WnwSettings.getInstance().connectNotRoam) || 
					!WNW4.WnwApp.getInstance2().checkDataCost("anyurl")) {
				
			} else {
				synchronized(AlertWidget.getInstance()) {
					AlertWidget.getInstance().wait();
				}
			}
			
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			canvas.resetScreen();
			return;
		} catch (ScriptStopException sse) {
			sse.printStackTrace();
			canvas.resetScreen();
			return;
		}
		
		try {
			// A pending update with a non-zero action type shows an alert chosen by that type and
			// ends the thread without opening the widget. Types other than 1, 2 and 3 show nothing
			// but still return.
			if(((WidgetInfo) WidgetInfoHelper.getInstance().items[index]).hasUpdateAvailable == true && 
					((WidgetInfo) WidgetInfoHelper.getInstance().items[index]).userActionType != 0) {
				AlertWidget.getInstance().addListener(
						canvas.listener);
				String title = new StringBuffer(String.valueOf(WNW4.WnwApp.getInstance2().strings.
						getString("widgetupdatetitle"))).append(" ").
						append(((WidgetInfo) WidgetInfoHelper.getInstance().items[index]).title).toString();
				switch(((WidgetInfo) WidgetInfoHelper.getInstance().items[index]).userActionType) {
					case 1:
						AlertWidget.getInstance().enqueueAlert(
								103,
								9, title, WNW4.WnwApp.getInstance2().
								strings.getString("widgetupdatetxt"), false);
						break;
					case 2:
						AlertWidget.getInstance().enqueueAlert(
								107,
								8, title, WNW4.WnwApp.getInstance2().
								strings.getString("widgetmandatorytxt"), false);
						break;
					case 3:
						AlertWidget.getInstance().enqueueAlert(
								108,
								1, title, WNW4.WnwApp.getInstance2().
								strings.getString("widgetrevoketxt"), false);
						break;
				}
				canvas.loader = null;
				return;
			}
			
			((WidgetInfo) WidgetInfoHelper.getInstance().items[index]).hasUpdateAvailable = false;
			// An inactive widget is activated and saved only when connecting is allowed for the
			// current roaming state. The finally block removes the loading icon on success and
			// failure alike.
			if(!((WidgetInfo) WidgetInfoHelper.getInstance().items[index]).active) {
				if(!((WNW4.WnwApp.getInstance2().isRoaming() && WNW4.WnwSettings.getInstance().connectRoaming) || 
						(!WNW4.WnwApp.getInstance2().isRoaming() && WNW4.WnwSettings.getInstance().connectNotRoam))) {
					canvas.resetScreen();
					return;
				}
				try {
					TiledImageSprite loadingIcon = new TiledImageSprite((canvas.getRight() - 36.0f) / 2,
							(canvas.getBottom() - 25.0f) / 2, 36.0f, 36.0f,
							WNW4.WnwApp.getInstance2().skin.getImage(3), 8, false);
					canvas.addChild(loadingIcon);
					WNW4.WnwApp.getInstance2().skin.setImage(3, null);
					loadingIcon.setName("LoadingIcon");
					loadingIcon.setUpdater(new Tween(loadingIcon, 8));
					loadingIcon.getUpdater().setStartFrame(0);
					loadingIcon.getUpdater().setEndFrame(8);
					loadingIcon.getUpdater().setLooping(true);
					loadingIcon.getUpdater().start();
					WidgetInfoHelper.getInstance().activateWidget((WidgetInfo) WidgetInfoHelper.getInstance().items[index]);
					WidgetInfoHelper.getInstance().saveWidget(
							(WidgetInfo) WidgetInfoHelper.getInstance().items[index], false);			
					
				} catch (Exception ex) {
					ex.printStackTrace();
					canvas.resetScreen();
					return;
				} finally {
					if(canvas.findByName("LoadingIcon") != null) {
						canvas.removeChild(canvas.findByName("LoadingIcon"));
					}
				}

			}	
			
			System.gc();
			if (index == 0) {
				canvas.galleryLoader = new GalleryLoader(canvas);
				canvas.galleryLoader.pending = true;
				canvas.galleryLoader.start();
			} else {
				canvas.focusWidget = new WidgetWindow(0.0f, 0.0f, 
						canvas.getRight(), canvas.getBottom(), 
						(WidgetInfo) WidgetInfoHelper.getInstance().items[index], 
						canvas.listener);
				canvas.selectWidget(index);
				canvas.loader = null;
			}
			
		} catch(Throwable th) {
			// Only Errors and NullPointerExceptions restart the app through onInit; other
			// exceptions end the thread silently.
			if (th instanceof Error
					|| th instanceof NullPointerException) {
				th.printStackTrace();
				WNW4.WnwApp.getInstance2().onInit();
			}
		}
	}

}
