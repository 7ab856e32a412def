package unnamed;

final class WorkerThread 
extends Thread
{
	private WidgetWindow task;
	
	WorkerThread
	(			
		WidgetWindow widgetWindow
	)
	{
		this.task = widgetWindow;
	}
	
	public final void run()
	{
		try
		{
			if(task.info != null)
			{
				Screen.showLoading(task.container2.getParent());				
				task.contentPanel.removeAllChildren();
				task.info.runScripts(task.contentPanel, task);							
			}
			task.keyIndex(4);			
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
			Screen.hideLoading(task.container2.getParent());
		}
	}
}
