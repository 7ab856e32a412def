package unnamed;

/**
 * Runs a script function in its own thread (script object "Thread"):
 * getNew("Thread", object, "function", arguments...) calls
 * object.function(arguments...) with a scope of its own.
 */
public final class ScriptThread extends Thread
{
	private Object[] args;

	public ScriptThread(ObjectFactory factory, Object[] args)
	{
		this.args = args;
	}

	public final void run()
	{
		try
		{
			Object[] values = null;
			// args[1] is the target and args[2] is the function name. Only entries from index 3 on
			// are passed, and values stays null when there are none.
			if (this.args.length > 3)
			{
				values = new Object[this.args.length - 3];
				System.arraycopy(this.args, 3, values, 0, values.length);
			}
			ScriptContext scope = new ScriptContext(WNW4.WnwApp.getInstance2().getScriptContext());
			((ScriptBridge) this.args[1]).callMethod((String) this.args[2], values, scope);
		}
		catch (Exception e)
		{
			// Failures are logged here and never reach the thread that started this one.
			Log.logException(e);
		}
	}
}
