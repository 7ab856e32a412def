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
				Screen.beginUpdate(task.container2.getParent());				
				task.contentPanel.removeAllChildren();
				task.info.load(task.contentPanel, task);							
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(e instanceof NullPointerException)
			{
				WNW4.ui.getInstance().onInit();
			}
		}
		catch(Error e)
		{
			e.printStackTrace();
			WNW4.ui.getInstance().onInit();
		}
		finally
		{
			Screen.endUpdate(task.container2.getParent());
		}
	}
}
