package unnamed;

/**
	A Namespace item maps a name to a value, chaining lookups into the parent namespace.
*/
public class Namespace extends BaseInterpreter
{
	/**
	 * Shared root with empty name and value; it has no parent, so lookups stop there.
	 */
	public static final Namespace EMPTY = new Namespace(null, "", "");
	private String name;
	private String value;
	private Namespace parent;

	public Namespace(Namespace parent, String name, String value)
	{
		this.parent = parent;
		// Name and value are decoded once here, so lookups compare decoded text.
		this.name = TextEscaper.latin1Decode(name);
		this.value = TextEscaper.latin1Decode(value);
	}

	public final String getValue()
	{
		return this.value;
	}

	public final String getName()
	{
		return this.name;
	}

	public final Namespace getParent()
	{
		return this.parent;
	}

	/**
	 * Walks outward from this scope, so the nearest binding wins and inner names shadow outer
	 * ones; null if unbound.
	 */
	public final String lookupValue(String name)
	{
		Namespace n = this;
		do
		{
			if (name.equals(n.name)) return n.value;
		}
		while ((n = n.parent) != null);
		return null;
	}

	/**
	 * Returns null when no visible name maps to value; value must not be null.
	 */
	public final String lookupName(String value)
	{
		Namespace n = this;
		do
		{
			// the name must still resolve to the same value from this scope
			if (value.equals(n.value) && value.equals(lookupValue(n.name))) return n.name;
		}
		while ((n = n.parent) != null);
		return null;
	}

	public final Object callMethod(String methodName, Object[] args, ScriptContext context)
	{
		switch (methodName.hashCode())
		{
			case 1242613413: // namespace value
			{
				return this.value;
			}
			case 715904392: // getPrefix(String nsURI)
			{
				// With exactly one argument, resolves it to a prefix; otherwise returns this
				// scope's own name.
				if (args != null && args.length == 1) return lookupName((String)args[0]);
				else return this.name;
			}
			case 804124781: // getParent()
			{
				return this.parent;
			}
		}
		return null;
	}
}
