/*
 * Holds one attribute's namespace, name and value for scripts and text output. A null namespace
 * becomes an empty string, so getNamespace and toString never see null. callMethod matches the
 * getters and toString by the hash of the method name and passes any other name to the base
 * interpreter.
 */
package unnamed;

/**
 * An attribute of an XML start tag: namespace, name and value.
 */
public final class Attribute extends BaseInterpreter
{
	private String namespace;
	private String name;
	private String value;

	public Attribute(String namespace, String name, String value)
	{
		this.namespace = namespace == null ? "" : namespace;
		this.name = name;
		this.value = value;
	}

	public final String getNamespace()
	{
		return this.namespace;
	}

	public final String getName()
	{
		return this.name;
	}

	public final String getValue()
	{
		return this.value;
	}

	public final String toString()
	{
		// With no namespace this prints name="value"; with namespace "u", name "a" and value "1"
		// it prints {u}a="1".
		return (this.namespace.length() == 0 ? this.name : "{" + this.namespace + "}" + this.name) + "=\"" + this.value + "\"";
	}

	public Object callMethod(String methodName, Object[] args, ScriptContext context)
	{
		switch (methodName.hashCode())
		{
			case -75308287: // getName()
				return this.name;
			case 1242613413: // getNamespace()
				return this.namespace;
			case 1967798203: // getValue()
				return this.value;
			case -1776922004: // toString()
				return toString();
		}
		return super.callMethod(methodName, args, context);
	}
}
