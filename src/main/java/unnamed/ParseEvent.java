/*
 * An event carrying a type code and text run through TextEscaper.latin1Decode, which scripts reach
 * through callMethod. Attribute queries go through getAttributes, which throws in this class, so
 * counting and attribute lookup work only where a subclass overrides it. getName and getNamespace
 * return null here.
 */
package unnamed;

import java.util.Vector;

public class ParseEvent extends BaseInterpreter
{
	int type;
	String text;
	int lineNumber = -1;

	public ParseEvent(int type, String text)
	{
		this.type = type;
		this.text = TextEscaper.latin1Decode(text);
	}

	public final int getType()
	{
		return this.type;
	}

	/**
	 * Linear scan of the first getCount() attributes. A null namespaceURI matches any namespace;
	 * any other value, including the one the name-only lookups pass, must equal the attribute's
	 * namespace.
	 */
	private Attribute findAttribute(String namespaceURI, String name)
	{
		Vector attributes = getAttributes();
		int i, length = getCount();
		for (i = 0; i < length; i++)
		{
			Attribute attribute = (Attribute)attributes.elementAt(i);
			if (attribute.getName().equals(name)
				&& (namespaceURI == null || namespaceURI.equals(attribute.getNamespace())))
			{
				return attribute;
			}
		}

		return null;
	}

	public final int getCount()
	{
		Vector attributes = getAttributes();
		if (attributes == null) return 0;
		return attributes.size();
	}

	/**
	 * Throwing here makes getCount, findAttribute and the attribute cases fail unless overridden;
	 * an override returning null makes getCount report 0.
	 */
	public Vector getAttributes()
	{
		throw new RuntimeException("Method not supported for the given event type!");
	}

	public String getName()
	{
		return null;
	}

	public String getNamespace()
	{
		return null;
	}
	public final String getText()
	{
		return this.text;
	}

	public String toString()
	{
		return "ParseEvent type=" + type + " text='" + text + "'";
	}

	/**
	 * Dispatch is on methodName.hashCode(), so another name with the same hash runs the same case,
	 * and unknown hashes return null.
	 */
	public Object callMethod(String methodName, Object[] args, ScriptContext context)
	{
		switch (methodName.hashCode())
		{
			case -75308287: // getName()
			{
				return getName();
			}
			case 1242613413: // local name
			{
				return getNamespace();
			}
			case -1776922004: // toString()
			{
				return toString();
			}
			case -75125341: // getText()
			{
				return this.text;
			}
			case -75106384: // getType()
			{
				return new Integer(this.type);
			}
			case 147240543: // setIndex(int index)
			{
				this.lineNumber = ((Integer)args[0]).intValue();
				return null;
			}
			case -626890669: // getIndex()
			{
				return new Integer(this.lineNumber);
			}
			case 2015544521: // getCount()
			{
				return new Integer(getCount());
			}
			case 107897165: // getElements()
			{
				return getAttributes();
			}
			case 3480550: // attribute by (String namespaceURI, String name), by (String name) or by (int index)
			{
				// A non-String single argument is cast to Integer and used as a Vector index,
				// throwing when out of range.
				if (args.length == 2) return findAttribute((String)args[0], (String)args[1]);
				if (args[0].getClass() == String.class)
				{
					return findAttribute("", (String)args[0]);
				}
				int index = ((Integer)args[0]).intValue();
				return getAttributes().elementAt(index);
			}
			case 1967798203: // attribute value by name, required
			{
				// Unlike the next case, an absent attribute throws, naming this event through
				// toString.
				Attribute attribute = findAttribute("", (String)args[0]);
				if (attribute == null) throw new RuntimeException("Attribute " + args[0] + " in " + this + " expected!");
				return attribute.getValue();
			}
			case -454943226: // attribute value by name, with default
			{
				Attribute attribute = findAttribute("", (String)args[0]);
				if (attribute == null) return (String)args[1];
				return attribute.getValue();
			}
		}

		return null;
	}
}
