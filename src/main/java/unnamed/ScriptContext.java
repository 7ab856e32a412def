package unnamed;

/**
 * The scope a script runs in: the interpreter and the chain of running
 * function calls (the innermost ContextNode is the current one).
 */
public final class ScriptContext
{
	private Interpreter interpreter;
	private ContextNode current = null;

	public ScriptContext(Interpreter interpreter)
	{
		this.interpreter = interpreter;
	}

	public final Interpreter getInterpreter()
	{
		return this.interpreter;
	}

	/** Called by a new ContextNode: it becomes the current call. */
	public final synchronized void register(ContextNode node)
	{
		// The previous current call becomes the parent, which forms a stack.
		node.setParent(this.current);
		this.current = node;
	}

	/** Called when the current call ends: its caller becomes current again. */
	public final synchronized void release()
	{
		// A release with no call running is ignored.
		if (this.current != null)
		{
			this.current = this.current.getParent();
		}
	}
}
