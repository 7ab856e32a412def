package unnamed;

/**
 * The outcome of Interpreter.execute: the value the function returned and
 * the compiled function, which the caller caches for later calls.
 */
public final class Result
{
	public Object value;
	public Item function;

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public Result(Object value, Item function)
	{
		this.value = value;
		this.function = function;
	}
}
