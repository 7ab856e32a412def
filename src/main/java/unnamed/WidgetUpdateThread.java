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
			if(WNW4.WnwSettings.getInstance().csdDocument == null || WNW4.WnwSettings.getInstance().needsCsdConfigUpdate()) {
				TiledImageSprite loadingIcon = null;
				loadingIcon = new TiledImageSprite((canvas.getWidth() - 36.0f) / 2,
						(canvas.getHeight() - 25.0f) / 2, 36.0f, 36.0f,
						WNW4.WnwApp.getInstance().skin.getImage(3), 8, false);
				canvas.addChild(loadingIcon);
				WNW4.WnwApp.getInstance().skin.setImage(3, null);
				loadingIcon.setName("LoadingIcon");
				loadingIcon.setUpdater(new Tween(loadingIcon, 8));
				loadingIcon.getUpdater().setLevel(0);
				loadingIcon.getUpdater().setLimit(8);
				loadingIcon.getUpdater().setReversed(true);
				loadingIcon.getUpdater().start();
				synchronized(WNW4.WnwSettings.getInstance().lock) {
					WNW4.WnwSettings.getInstance().checkCsdConfigPresence();
					WNW4.WnwSettings.getInstance().lock.wait();
				}
				
				if(canvas.findByName("LoadingIcon") != null) {
					canvas.removeChild((Object) canvas.findByName("LoadingIcon"));
				}
				
				if(!WNW4.WnwApp.connectionAllowed) {
					throw new ScriptStopException();
				}
				
				if(WNW4.WnwSettings.getInstance().forceSuspended) {
					throw new ScriptStopException();
				}
			} 

			if((WNW4.WnwApp.getInstance().isRoaming() && WNW4.WnwSettings.getInstance().connectRoaming) || 
					(!WNW4.WnwApp.getInstance().isRoaming() && WNW4.WnwSettings.getInstance().connectNotRoam) || 
					!WNW4.WnwApp.getInstance().checkDataCost("anyurl")) {
				
			} else {
				synchronized(AlertWidget.getInstance()) {
					AlertWidget.getInstance().wait();
				}
			}
			
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			canvas.finishLoading();
			return;
		} catch (ScriptStopException sse) {
			sse.printStackTrace();
			canvas.finishLoading();
			return;
		}
		
		try {
			if(((WidgetEntry) WidgetInfoHelper.getInstance().widgets[index]).hasUpdateAvailable == true && 
					((WidgetEntry) WidgetInfoHelper.getInstance().widgets[index]).userActionType != 0) {
				AlertWidget.getInstance().addListener(
						(DialogListener)canvas.listener);
				String title = new StringBuffer(String.valueOf(WNW4.WnwApp.getInstance().strings.
						getString("widgetupdatetitle"))).append(" ").
						append(((WidgetEntry) WidgetInfoHelper.getInstance().widgets[index]).title).toString();
				switch(((WidgetEntry) WidgetInfoHelper.getInstance().widgets[index]).userActionType) {
					case 1:
						AlertWidget.getInstance().enqueueAlert(
								103,
								9, title, WNW4.WnwApp.getInstance().
								strings.getString("widgetupdatetxt"), false);
						break;
					case 2:
						AlertWidget.getInstance().enqueueAlert(
								107,
								8, title, WNW4.WnwApp.getInstance().
								strings.getString("widgetmandatorytxt"), false);
						break;
					case 3:
						AlertWidget.getInstance().enqueueAlert(
								108,
								1, title, WNW4.WnwApp.getInstance().
								strings.getString("widgetrevoketxt"), false);
						break;
				}
				canvas.worker = null;
				return;
			}
			
			((WidgetEntry) WidgetInfoHelper.getInstance().widgets[index]).hasUpdateAvailable = false;
			if(!((WidgetEntry) WidgetInfoHelper.getInstance().widgets[index]).active) {
				if(!((WNW4.WnwApp.getInstance().isRoaming() && WNW4.WnwSettings.getInstance().connectRoaming) || 
						(!WNW4.WnwApp.getInstance().isRoaming() && WNW4.WnwSettings.getInstance().connectNotRoam))) {
					canvas.finishLoading();
					return;
				}
				try {
					TiledImageSprite loadingIcon = null;
					loadingIcon = new TiledImageSprite((canvas.getWidth() - 36.0f) / 2,
							(canvas.getHeight() - 25.0f) / 2, 36.0f, 36.0f,
							WNW4.WnwApp.getInstance().skin.getImage(3), 8, false);
					canvas.addChild(loadingIcon);
					WNW4.WnwApp.getInstance().skin.setImage(3, null);
					loadingIcon.setName("LoadingIcon");
					loadingIcon.setUpdater(new Tween(loadingIcon, 8));
					loadingIcon.getUpdater().setLevel(0);
					loadingIcon.getUpdater().setLimit(8);
					loadingIcon.getUpdater().setReversed(true);
					loadingIcon.getUpdater().start();
					WidgetInfoHelper.getInstance().activateWidget((WidgetEntry) WidgetInfoHelper.getInstance().widgets[index]);
					WidgetInfoHelper.getInstance().saveWidget(
							(WidgetEntry) WidgetInfoHelper.getInstance().widgets[index], false);			
					
				} catch (Exception ex) {

				} finally {
					if(canvas.findByName("LoadingIcon") != null) {
						canvas.removeChild((Object) canvas.findByName("LoadingIcon"));
					}
				}

			}	
			
			System.gc();
			if (index == 0) {
				canvas.loader = new GalleryLoader(canvas);
				canvas.loader.pending = true;
				canvas.loader.start();
			} else {
				canvas.window = new WidgetWindow(0.0f, 0.0f, 
						canvas.getWidth(), canvas.getHeight(), 
						(WidgetEntry) WidgetInfoHelper.getInstance().widgets[index], 
						canvas.listener);
				canvas.showWidget(index);
				canvas.worker = null;
			}
			
		} catch(Throwable th) {
			if (th instanceof Error
					|| th instanceof NullPointerException) {
				th.printStackTrace();
				WNW4.WnwApp.getInstance().onInit();
			}
		}
	}

}
