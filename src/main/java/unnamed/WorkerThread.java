/*
 * Same as the other script thread, but it also calls window.keyIndex(4) after the scripts run,
 * even when the window has no info. A failure in that call goes to the same handlers, which may
 * reinitialize the app.
 */
package unnamed;

final class WorkerThread 
extends Thread
{
	private WidgetWindow window;
	
	WorkerThread
	(			
		WidgetWindow widgetWindow
	)
	{
		this.window = widgetWindow;
	}
	
	public final void run()
	{
		try
		{
			if(window.info != null)
			{
				Screen.showLoading(window.bodyContainer.getParent());				
				window.contentPanel.removeAllChildren();
				window.info.runScripts(window.contentPanel, window);							
			}
			window.keyIndex(4);			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(e instanceof RuntimeException || e instanceof ParseException)
			{
				WNW4.WnwApp.getInstance2().onInit();
			}
		}
		catch(Error er)
		{
			er.printStackTrace();
			WNW4.WnwApp.getInstance2().onInit();
		}
		finally
		{
			Screen.hideLoading(window.bodyContainer.getParent());
		}
	}
}
