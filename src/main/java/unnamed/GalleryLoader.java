/*
 * Background thread that pauses briefly, runs an optional pre-install step, and then, only while
 * pending is set, replaces the owner screen's focus widget with a new gallery and starts its
 * initialisation. A failure may show an error alert or reinitialise the app. The finally block
 * always clears owner.galleryLoader (and owner.loader after a failure) and restarts the app timer.
 */
package unnamed;

import java.io.IOException;

public final class GalleryLoader extends Thread
{
	public boolean pending;
	private boolean failed;
	private Screen owner;

	public GalleryLoader(Screen owner)
	{
		super();
		this.owner = owner;
		pending = false;
		failed = false;
	}

	public final void run()
	{
		try
		{
			failed = false;
			Thread.sleep(200L);
			if(WNW4.WnwSettings.getInstance().needsPreInstall && !failed)
			{
				PreInstallThread preInstall = new PreInstallThread(WidgetInfoHelper.getInstance(), this);
				// block until the pre-install thread notifies this loader
				synchronized(this)
				{
					preInstall.start();
					wait();
				}
			}
			if(pending)
			{
				owner.focusWidget = new WidgetGallery(0.0F, 0.0F, owner.getRight(), owner.getBottom(), owner.listener);
				((WidgetGallery)owner.focusWidget).startInitThread();
			}
		}
		catch(Exception ex)
		{
			try
			{
				failed = true;
				if(!AlertWidget.getInstance().keyIndex(200))
					AlertWidget.getInstance().closeAfterDelay();
				if(!WNW4.WnwApp.isFileStoreFull())
				{
					AlertWidget.getInstance().enqueueAlert(1001, 1, WNW4.WnwApp.getInstance2().strings.getString("alertgalleryerrortitle"), WNW4.WnwApp.getInstance2().strings.getString("alertgalleryerrortxt"), false);
					AlertWidget.getInstance().showNextAlert();
				}
			}
			catch(IOException iOException) { }
		}
		catch(Error err)
		{
			failed = true;
			WNW4.WnwApp.getInstance2().onInit();
		}
		finally
		{
			pending = false;
			if(failed) owner.loader = null;
			owner.galleryLoader = null;
			WNW4.WnwApp.getInstance2().restartTimer(20);
		}
	}
}
