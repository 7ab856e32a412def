package unnamed;

final class TaskThread 
extends Thread
{
	private WidgetWindow task;
	
	TaskThread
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
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(e instanceof RuntimeException || e instanceof ParseException)
			{
				WNW4.WnwApp.getInstance2().onInit();
			}
		}
		catch(Error e)
		{
			e.printStackTrace();
			WNW4.WnwApp.getInstance2().onInit();
		}
		finally
		{
			Screen.hideLoading(task.container2.getParent());
		}
	}
}
