package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// script object backed by an XML node record
public final class XmlNode extends BaseInterpreter
{
	String prefix = "";
	private Hashtable members;
	Record root = null;
	private Hashtable methodCache = null;
	private boolean autoCreate = false;
	
	public XmlNode()
	{
		this.prefix = "";
		root = null;
		members = new Hashtable();
	}
	
	public XmlNode(String nodeName, Record record ) 
	{
		this.prefix = nodeName;
		root = record;
		methodCache = null;
		if (this.members == null)
		{ 
			this.members = new Hashtable();
			EntryIterator it = new EntryIterator(this, "member");
			XmlNode member;
			String paramType = null, paramValue = null;
			while ((member = (XmlNode)it.next()) != null)
			{
				String name = member.getAttribute("name"); // parameter name
				paramType = member.getAttribute("type");// parameter type
				if (paramType != null)
				{
					// Create a new array to store parameter values
					// ..and parse and store the individual parameters
					int n = Integer.parseInt(member.getAttribute("n")); // array elements
					Object[] values = new Object[n];
					// ..parse value (convert the string to real type)
					paramValue = member.getAttribute("value");// param value
					if (paramValue != null)
					{
						// If there are several elements, parse them separately
						int split = 0, next = 0, index = 0; 
						while ((split = paramValue.indexOf(',', next)) != -1)
						{
							String substr = paramValue.substring(next, split).trim();
							next = split + 1;
							values[index++] = parseValue(substr);
						} 
							if ((split == -1) && (next == 0))
								values[index] = parseValue(paramValue);
							else
								values[index] = parseValue(paramValue.substring(next).trim());
					}
					this.members.put(name, values);
				}
				else
				{
					paramValue = member.getAttribute("value");// param value
					if (paramValue != null)
					{
						// convert the string value of the parameter to correct type
						Object value = parseValue(paramValue);// param value
						this.members.put(name, value);
					}
					else
					{
						this.members.put(name, new NullMarker());
					}
				}
			}
		}
	}
	
	public final String toString()
	{
		String out = "";
		if (root != null) out = getText(root);
		return out+(members.isEmpty() ? "" : members.toString());
	}
	
	// program specific parameter helpers --
	// converts parameter value from one type to another
	// -- defaults to String if parsing of non-String value fails
	private static Object parseValue(String src)
	{
		// -- try to parse into any of the supported data types,
		//    the first matching one will do
		// numeric types
		Object value = null;
		try { value = Integer.valueOf(src); } catch (NumberFormatException e) { }
		if (value == null) try { value = new Long(Long.parseLong(src)); } catch (NumberFormatException e) { }
		if (value == null) try { value = Double.valueOf(src); } catch (NumberFormatException e) { }
		if (value == null) // not an integer or floating point, try boolean value
		{
			if (src.toLowerCase().compareTo("false") == 0) value = new Boolean(false); 
			else if (src.toLowerCase().compareTo("true") == 0) value = new Boolean(true); 
		}
		if (value == null && src.startsWith("0x")) try { value = new Long(Long.parseLong(src.substring(2).toUpperCase(), 16)); } catch (NumberFormatException e) { }
		if (value == null) value = src;// fallback, use the string
		return value;
	}
	
	public final void setScriptValue(String objectName, String objectAttr, Object value, ScriptContext context) throws ScriptException
	{
		boolean isOK = false;
		if (root != null)// root node must be activated first
		{
			boolean isNode = value instanceof XmlNode;
			Record r = root;// root node
			if (objectName != null) r = findChild(root, objectName);
			// match specified node only
			if (r != null || autoCreate)
			{
				isOK = true;
				if (r == null && autoCreate)
				{
					r = new NamedText(this, objectName);
					root.addItem(4, r);
				}
				if (isNode)
				{
					((XmlNode) value).moveChildren(r);
					((XmlNode) value).moveAttributes(r);
				}
				else
				{
					if (objectAttr == null)
					{
						setText(r, value.toString());
					}
					else
					{
						r.setAttribute(objectAttr, value.toString());
					}
				}
			}
		}
		if (!isOK)
		{
			Hashtable variables = context.getInterpreter().getVariables();
			if (variables.get(objectName) != null)// local variable
				variables.put(objectName, value);
			else 
				if (members.get(objectName) != null)
					members.put(objectName, value);
				else
					super.setScriptValue(objectName, objectAttr, value, context);
		}
	}
	
	public final void setObjectValue(Object objectIndex, String objectAttr, Object value, ScriptContext context)
	{
		boolean isOK = false;
		if (root != null)// root node must be activated first
		{
			boolean isNode = value instanceof XmlNode;
			int index = Interpreter.toInt(objectIndex);
			Record r;
			r = getChildElement(root, index);
			// match specified node only
			if (r != null || autoCreate)
			{
				isOK = true;
				if (r == null && autoCreate)
				{
					// resize array
					final int currentDim = getElementCount();
					if (index >= currentDim)
					{
 						final int difference = index - currentDim;
						for (int i = 0; i <= difference; i++)
						{
							r = new NamedText(this, "array_item");
							root.addItem(4, r);
						}
					}
				}
				if (isNode)
				{
					((XmlNode) value).moveChildren(r);
					((XmlNode) value).moveAttributes(r);
				}
				else
				{
					if (objectAttr == null)
					{
						setText(r, value.toString());
					}
					else
					{
						r.setAttribute(objectAttr, value.toString());
					}
				}
			}
		}
		if (!isOK)
		{
			super.setObjectValue(objectIndex, objectAttr, value, context);
		}
	}

	private void moveAttributes(Record r)
	{
		if (r == root) return;
		r.setAttributes(root.getAttributes());// r takes over the attributes of this node
		root.setAttributes(new Vector());// clear the attributes of this node
	}
	// the number of child elements (items of type \004)
	private int getElementCount()
	{
		int total = 0;
		for (int i = 0; i < root.size(); i++) 
		{
			if (root.types[i] == '\004') total++;
		}
		return total;
	}
	private void moveChildren(Record r)
	{
		if (r == root) return;
		final int n = root.size();
		for (int i = 0; i < n; i++)		
		{
			// remove from source
			char type = root.types[0];
			Object o = root.items.elementAt(0);
			root.removeItem(0);
			// --------------------------
			// -- insert into destination node
			r.addItem(type, o);
		} 
	}
	
	public final boolean equals(Object o)
	{
		return this.toString().equals(o.toString());
	}
	
	public final Record getElement()
	{
		return root;
	}
	
	// node accessors
	public final Object getObjectValue(Object objectIndex, String objectAttr, ScriptContext context)
	{
		Object ret = null;
		if (root != null)
		{
			// get element by index - indicates element number (of type \004)
			int index = Interpreter.toInt(objectIndex);
			Record r;
			r = getChildElement(root, index);
			if (r == null && autoCreate)
			{
				// resize array
				final int currentDim = getElementCount();
				if (index >= currentDim)
				{
					final int difference = index - currentDim;
					for (int i = 0; i <= difference; i++)
					{
						r = new NamedText(this, "array_item");
						root.addItem(4, r);
					}
				}
			}
			if (r != null)
			{
				if (objectAttr != null)
				{
					ret = r.getAttributeValue("", objectAttr);
				}
				else
				{
					ret = createChild(StringHelper.concat4(prefix, "[", objectIndex.toString(), "]"), r);
				}
			}
			else
			{
				// fallback to the base lookup
				ret = super.getObjectValue(objectIndex, objectAttr, context);
			}
		}
		else
		{
			ret = super.getObjectValue(objectIndex, objectAttr, context);
		}
		return ret;
	}
	
	public final Object getScriptValue(String objectName, String objectAttr, ScriptContext context) throws ScriptException
	{
		Object ret = null;
		if (root != null)
		{
			// special case (returns node name as string)
			if (objectName != null && objectName.equals("nodename"))
			{
				ret = root != null ? root.name : "";
			}
			else
			// special case (returns count of objects of all types \004)
			if (objectName != null && objectName.equals("numChildren"))
			{
				return new Integer(getElementCount());
			}
			else
			{
				Record r = root;
				if (root != null && objectName != null) r= findChild(root, objectName);
				if (r == null && autoCreate)// create empty child elements
				{
					r = new NamedText(this, objectName);
					root.addItem(4, r);
				}
				if (r != null)
				{
					if (objectAttr == null)
					{
						ret = createChild(StringHelper.concat3(prefix, ":", objectName), r);
					}
					else
					{
						ret = r.getAttributeValue("", objectAttr);
					}
				}
				else if (members.get(objectName) != null)
				{
					ret = members.get(objectName);
				}
				else
				{
					// fallback to the base lookup
					ret = super.getScriptValue(objectName, objectAttr, context);
				}
			}
		}
		else
		{
			ret = super.getScriptValue(objectName, objectAttr, context);
		}
		return ret;
	}
	
	// internal node access functions
	
	// all CDATA sections concatenated
	private static String getText(Record node)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < node.size(); i++)
		{
			char type = node.types[i];
			if (type == '\u0080')
			{
				sb.append((String) node.items.elementAt(i));
			}
		}
		return sb.toString();
	}
	
	// set a CDATA section in node record
	private static void setText(Record node, String text)
	{
		boolean found = false;
		for (int i = 0; i < node.size(); i++)
		{
			char type = node.types[i];
			if (type == '\u0080')
			{
				node.setItem(i, 128, text);// replace with supplied text
				found = true;
				break;
			}
		}
		if (!found)
			node.addItem(128, text);// append new CDATA section
	}
	
	private static Record findChild(Record node, String search)
	{
		Record ret = null, child = null;// match child nodes of specified name
		int nodes = node.size();
		int h = search.hashCode();
		// enumerate child entries
		for (int i = 0; i < nodes; i++)
		{
			char type = node.types[i];
			if (type == '\u0004')
			{
				child = (Record) node.items.elementAt(i);
				// -- child is a subnode
				// compare name hash codes
				if (child.nameHash == h)
				{
					ret = child;
					break;
				}
				else
				{
					child = null;
				}
			}
		}
		return ret;
	}

	private static Record getChildElement(Record node, int which)
	{
		Record ret = null, child = null;
		int current = 0;
		int nodes = node.size();
		if (which < nodes)
		{
			// enumerate child entries
			for (int i = 0; i < nodes; i++)
			{
				char type = node.types[i];
				if (type == '\u0004')
				{
					child = (Record) node.items.elementAt(i);
					if (current == which)
					{
						return child;
					}
					else 
					{
						child = null;
						current++;
					}
				}
			}
		}
		return ret;
	}
	public static Record findChildByAttribute(
		Record node,
		String search,
		String attribute,
		String value)
	{
		Record ret = null, child = null;// match child nodes of specified name
		int nodes = node.size();
		int h = search.hashCode();
		// enumerate child entries
		for (int i = 0; i < nodes; i++)
		{
			char type = node.types[i];
			if (type == '\u0004')
			{
				child = (Record) node.items.elementAt(i);
				// -- child is a subnode
				// compare name hash codes
				if (child.nameHash == h)
				{
					if (value.equals(child.getAttribute(attribute)))
					{
						ret = child;
						break;
					}
					else
					{	
						child = null;
					}
				}
			}
		}
		return ret;
	}
	
	private String getAttribute(String search)
	{
		String ret = "";
		if (root != null)
		{
			ret = root.getAttribute(search);
		}
		return ret;
	}
	
	protected final XmlNode createChild(String prefix, Record record)
	{
		XmlNode object = new XmlNode(prefix, record);
		object.autoCreate = this.autoCreate;
		return object;
	}

	public final Object callMethod(String methodName, Object[] args, ScriptContext context)
	{
		// search for target function declared inside the current object
		Object ret = null;
		if (root != null)
		{
			Item functionCode = null;
			// check cache here
			if (methodCache != null) 
				functionCode = (Item) methodCache.get(methodName);
			if (functionCode != null)
			{
				String functionName = StringHelper.concat3(prefix, ":", methodName);
				ret = context.getInterpreter().run(functionName, this, functionCode, args, context);
			}
			else 
			{
				// search for function child
				Record node;
				node = findChildByAttribute(root, "function", "name", methodName);
				if (node != null)
				{
					String functionName = StringHelper.concat3(prefix, ":", methodName);
					// extract code
					String code = getText(node);
					// ..function argument names
					Vector signature = new Vector();
					String params = node.getAttribute("params");
					if (params != null)
					{
						Tokenizer tokens = new Tokenizer(params, ", ");
						while (tokens.hasMoreTokens())
						{
							signature.addElement(tokens.nextToken());
						}
					}
					
					code = StringHelper.trimBlankLines(code);	
					// compile and run the function (compiled code is cached as well)
					Result rslt = context.getInterpreter().execute(functionName, this, signature, code, args, context);
					ret = rslt.value;// evaluation result
					functionCode = rslt.function;
					// -- now use cached execution from here on!
					if (methodCache == null) methodCache = new Hashtable();
					methodCache.put(methodName, functionCode);
				}
				else
				{
					/* search common declarations for function */
					ret = super.callMethod(methodName, args, context);
				}
			}
		}
		else
		{
			/* search common declarations for function */
			ret = super.callMethod(methodName, args, context);
		}
		return ret;
	}
	
	public final EntryIterator getRootObject()
	{
		return new EntryIterator(this);
	}
	
	public final EntryIterator findObject(String subnode)
	{
		return new EntryIterator(this, subnode);
	}
	
	public final String getText(String search)
	{
		String ret = "";
		if (root != null)
		{
			Record node;
			final String leaf;
			int i = search.lastIndexOf(':');// separate prefix part(s)
		    if (i != -1)
		    { 
		    	leaf = search.substring(i+1);
		    }
		    else
		    {
		    	leaf = search;
		    }
			node = findChildByAttribute(root, "function", "name", leaf);// ..prefix whatever
			if (node != null) 
			{
				ret = getText(node);
			}
			// ..remove leading empty lines and tabs after extraction
			ret = StringHelper.trimBlankLines(ret);
		}
		return ret;
	}
	
	public final Hashtable getPropertyMap()
	{
		final Hashtable ret = new Hashtable();
		if (root != null)
		{
			for (int i = 0; i < root.size(); i++)
			{
				if (root.types[i] == '\u0004')
				{
					final Record node = (Record) root.items.elementAt(i);
					final String name = node.name;
					ret.put(name, new XmlNode(name, node));
				}
			}
		}
		return ret;
	}
	
	public final Hashtable getMethodMap()
	{
		final Hashtable ret = new Hashtable();
		if (root != null)
		{
			final Vector attributes = root.getAttributes();
			for (int i = 0; i < attributes.size(); i++) 
			{
				Attribute m = (Attribute) attributes.elementAt(i);
				ret.put(m.getName(), m.getValue());
			}
		}
		return ret;
	}

}
