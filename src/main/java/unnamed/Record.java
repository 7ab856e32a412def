package unnamed;

import java.util.Vector;

/**
 * An XML element (the root one stands for the document): its name, namespace,
 * attributes and its children. Each child has a type: 4 an element (a Record),
 * 128 text, 256 whitespace, 1 a comment, 32 a processing instruction.
 */
public class Record
{
	public String name;
	/**
	 * Kept in step with name by setName, so set name only through setName.
	 */
	public int nameHash;
	public String namespace = "";
	public Vector items = new Vector();
	/**
	 * types[i] is the type of items.elementAt(i). The array is never shorter than items.
	 */
	public char[] types = new char[8];
	private Vector attributes = new Vector();

	public Record()
	{
	}

	/** Sets the element name. */
	public final void setName(String name)
	{
		this.name = name;
		this.nameHash = name.hashCode();
	}

	public final int size()
	{
		return this.items.size();
	}

	public final void addItem(int type, Object item)
	{
		int n = this.items.size();
		if (n == this.types.length)
		{
			// Capacity doubles when full: 8, 16, 32, and so on.
			char[] grown = new char[n * 2];
			System.arraycopy(this.types, 0, grown, 0, n);
			this.types = grown;
		}
		this.types[n] = (char) type;
		this.items.addElement(item);
	}

	public final void setItem(int index, int type, Object item)
	{
		// index must already exist, because this method never grows the array.
		this.types[index] = (char) type;
		this.items.setElementAt(item, index);
	}

	public final void removeItem(int index)
	{
		int n = this.items.size();
		// Shifts the later types down by one so they stay aligned with items.
		System.arraycopy(this.types, index + 1, this.types, index, n - index - 1);
		this.items.removeElementAt(index);
	}

	public final Vector getAttributes()
	{
		return this.attributes;
	}

	public final void setAttributes(Vector attributes)
	{
		this.attributes = attributes;
	}

	/** The value of the attribute of that name in any namespace, or null. */
	public final String getAttribute(String name)
	{
		return getAttributeValue(null, name);
	}

	/** The value of the attribute of that namespace (null: any) and name, or null. */
	public final String getAttributeValue(String namespace, String name)
	{
		for (int i = 0; i < this.attributes.size(); i++)
		{
			Attribute attribute = (Attribute) this.attributes.elementAt(i);
			// A null namespace matches any namespace. The first match wins.
			if (attribute.getName().equals(name) && (namespace == null || namespace.equals(attribute.getNamespace())))
			{
				return attribute.getValue();
			}
		}
		return null;
	}

	public final void setAttribute(String name, String value)
	{
		for (int i = 0; i < this.attributes.size(); i++)
		{
			Attribute attribute = (Attribute) this.attributes.elementAt(i);
			// Only an attribute without a namespace is replaced. Otherwise a new one is appended.
			if (attribute.getName().equals(name) && attribute.getNamespace().length() == 0)
			{
				this.attributes.setElementAt(new Attribute("", name, value), i);
				return;
			}
		}
		this.attributes.addElement(new Attribute("", name, value));
	}

	/** Reads the first element of the document, with everything inside it, into this record. */
	public final void load(TokenReader reader)
	{
		ParseEvent event;
		// Skips everything before the first start tag (64). Reaching end of document (8) first is
		// an error.
		while ((event = reader.nextEvent()).type != 64)
		{
			if (event.type == 8) throw new RuntimeException("No root element");
		}
		readElement(event, reader);
	}

	private void readElement(ParseEvent start, TokenReader reader)
	{
		setName(start.getName());
		this.namespace = start.getNamespace();
		// Attributes are copied from the event into a new Vector, which drops any set before.
		this.attributes = new Vector();
		for (int i = 0; i < start.getCount(); i++)
		{
			this.attributes.addElement(start.getAttributes().elementAt(i));
		}
		while (true)
		{
			ParseEvent event = reader.nextEvent();
			switch (event.type)
			{
				case 64:
					Record child = new Record();
					// The child reads up to its own end tag, so nesting depth is limited by the
					// call stack.
					child.readElement(event, reader);
					addItem(4, child);
					break;
				case 1:
				case 32:
				case 128:
				case 256:
					addItem(event.type, event.getText());
					break;
				case 8:
					throw new RuntimeException("Unexpected end of document in <" + this.name + ">");
				// This element's end tag (16) stops reading. Event types not listed are skipped.
				case 16:
					return;
			}
		}
	}
}
