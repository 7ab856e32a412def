package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Default implementation of the ScriptBridge methods.
 *
 */
public class BaseInterpreter implements ScriptBridge {

	/**
	 * A pre-instantiated ScriptException to throw for anything that is not
	 * implemented.
	 */
	public static final ScriptException NO_REFLECTION_ERROR =
		new ScriptException("Interpreter: setValue - NO REFLECTION");

	/**
	 * Sets the value of an object's property.
	 *
	 * @param	id	The object's Id
	 * @param	key	The name of the property to set
	 * @param	value	The new value
	 * @param	sc	The script context
	 * @throws	ScriptException	if not overriden by a
	 *                             class that can
	 *                             support this operation
	 */
	public void setScriptValue(String id, String key, Object value,
							  ScriptContext sc)
		throws ScriptException
	{
		// Every call throws the same shared instance, which was created once when the class
		// loaded.
		throw NO_REFLECTION_ERROR;
	}

	/**
	 * Set the value of an object's property.
	 *
	 * @param	objectValue	The object whose property is being
	 *                              set
	 * @param	key	The name of the property to set
	 * @param	value	The new value
	 * @param	sc	The script context
	 */
	public void setObjectValue(Object objectValue,
									String key, Object value,
									ScriptContext sc)
	{
	}

	/**
	 * Gets the value of an object's property.
	 * <p>
	 * By default this returns the result of Interpreter.fail().
	 *
	 * @param	id	The object's Id
	 * @param	key	The name of the property whose value is requested
	 * @param	sc	The script context
	 *
	 * @return	The value of the property
	 * @throws	ScriptException
	 */
	public Object getScriptValue(String id, String key, ScriptContext sc)
		throws ScriptException
	{
		return Interpreter.fail();
	}

	/**
	 * Get the value of an object's property.
	 *
	 * @param	objectValue	The object whose property's value is being
	 *                              requested
	 * @param	key	The name of the property whose value is requested
	 * @param	sc	The script context
	 *
	 * @return	<code>null</code> by default
	 */
	public Object getObjectValue(Object objectValue, String key, ScriptContext sc)
	{
		return null;
	}

	/**
	 * Call a method.
	 *
	 * This default method handles the built-in script functions and returns
	 * <code>null</code> for anything else.
	 *
	 * @param	key	The name of the method to call
	 * @param	parms	The parameters with which to call the method
	 * @param	sc	The script context
	 *
	 * @return	The results of the method call, or <code>null</code>
	 */
	public Object callMethod(String key, Object[] parms, ScriptContext sc)
	{
		// Stays null for unknown keys and for the branches that act only by side effect, such as
		// trace, so callers get null in those cases.
		Object result = null;

		// Most built-ins are matched on this hash rather than on the name, so any other name with
		// the same hash would select the same branch.
		int hash = key.hashCode();

		// Every branch below reads parms[0], so these built-ins need a parameter array; the
		// zero-argument built-ins sit in the else branches further down.
		if (parms != null)
		{
			if (key.equals("toString"))
			{
				// Assumes at least one parameter and a non-null first element.
				result = parms[0].toString();
			}

			else if (key.equals("toInt"))
			{
				result = new Integer(Interpreter.toInt(parms[0]));
			}

			else if (key.equals("toFloat"))
			{
				result = new Float(Interpreter.toDouble(parms[0]));
			}

			else if (key.equals("toChar"))
			{
				// An empty string makes charAt(0) throw StringIndexOutOfBoundsException.
				result = new Character(parms[0].toString().charAt(0));
			}

			else if (key.equals("toBool"))
			{
				result = Interpreter.toBoolean(parms[0]) ?
					Boolean.TRUE : Boolean.FALSE;
			}

			else if (key.equals("trace"))
			{
				StringBuffer buf = new StringBuffer();

				for (int i = 0; i < parms.length; i++)
				{
					buf.append(parms[i].toString());
				}

				// Parameters are joined with no separator, so ("a", 1) logs "a1"; the result stays
				// null.
				sc.getInterpreter().log(buf.toString());
			}

			else if (key.equals("isObject"))
			{
				Object obj = parms[0];

				// Only these five types count as plain values, so a Float, a Long or a NullMarker
				// reports TRUE.
				result = ((obj instanceof Integer ||
							obj instanceof Double ||
							obj instanceof Boolean ||
							obj instanceof Character ||
							obj instanceof String) ?
							Interpreter.FALSE :
							Interpreter.TRUE);
			}

			else if (key.equals("length"))
			{
				result = new Integer(parms[0].toString().length());
			}

			else if (key.equals("charAt") && parms.length > 1)
			{
				// This branch is reached only with a second parameter; with one parameter, charAt
				// falls through to the hash checks.
				result = new Character(parms[0].toString().
									   charAt(Interpreter.
											  toInt(parms[1])));
			}

			else if (hash == 530542161)
			{
				// The indexes must be Integer instances because of the casts; with any count other
				// than three, the substring runs to the end of the string.
				if (parms.length == 3)
				{
					result = parms[0].toString().
						substring(((Integer) parms[1]).
								  intValue(),
								  ((Integer) parms[2]).
								  intValue());
				}

				else
				{
					result = parms[0].toString().
						substring(((Integer) parms[1]).
								  intValue());
				}
			}

			else if (hash == 1943291465)
			{
				// With exactly two parameters the search starts at 0; otherwise the third
				// parameter, an Integer, is the start index.
				if (parms.length == 2)
				{
					result = new Integer(parms[0].toString().
										 indexOf(parms[1].toString()));
				}

				else
				{
					result = new Integer(parms[0].toString().
										 indexOf(parms[1].toString(),
												 ((Integer) parms[2]).
												 intValue()));
				}
			}

			else if (hash == 3568674)
			{
				result = parms[0].toString().trim();
			}

			else if (hash == -350180444)
			{
				sc.getInterpreter().setVariable(parms[0].toString(), parms[1]);
			}

			else if (hash == -1204456121)
			{
				sc.getInterpreter().removeVariable(parms[0].toString());
			}

			else if (hash == -467511597)
			{
				// The second parameter must be a Character, not a one-letter String, or the cast
				// fails.
				result = new Integer(parms[0].toString().lastIndexOf(((Character) parms[1]).charValue()));
			}

			else if (hash == 1488306149)
			{
				result = TextUtil.bytesToString(((byte[]) parms[0]));
			}

			else if (hash == -959752565)
			{
				result = new Integer(((Image) parms[0]).getWidth());
			}

			else if (hash == -120553214)
			{
				result = new Integer(((Image) parms[0]).getHeight());
			}

			else if (hash == -1089373363)
			{
				result = ((String) parms[0]).getBytes();
			}

			else if (hash == 1303855323)
			{
				result = TextUtil.decode(((String) parms[0]));
			}

			else if (hash == -1137582698)
			{
				result = ((String) parms[0]).toLowerCase();
			}

			else if (hash == -399551817)
			{
				result = ((String) parms[0]).toUpperCase();
			}

			else if (hash == -1520666781)
			{
				result = TextUtil.convert((String) parms[0]);
			}

			else if (hash == 96370)
			{
				result = new Integer(Math.abs(((Integer) parms[0]).intValue()));
			}

			else if (hash == 3538208)
			{
				// The square root is truncated toward zero, so 10 gives 3.
				result = new Integer((int) Math.sqrt(((Integer) parms[0]).floatValue()));
			}
			else if (key.startsWith("bitwise_"))
			{
				int left = 0, right = 0;

				// A missing first operand gives 0 for every bitwise operation; an operand that is
				// neither an Integer nor a Character counts as 0.
				if ((parms[0] == null) || (parms[0] instanceof NullMarker))
				{
					result = new Integer(0);
				} else {

					if ((parms[0] != null) && !(parms[0] instanceof NullMarker) && parms[0] instanceof Integer)
					{
						left = ((Integer)parms[0]).intValue();
					} else if ((parms[0] != null) && !(parms[0] instanceof NullMarker) && parms[0] instanceof Character) {
						// A Character takes part by its code, so 'A' (65) & 15 gives 1.
						left = ((Character)parms[0]).charValue();
					}

					if (parms.length > 1 && (parms[1] != null) && !(parms[1] instanceof NullMarker) && parms[1] instanceof Integer)
					{
						right = ((Integer)parms[1]).intValue();
					} else if (parms.length > 1 && (parms[1] != null) && !(parms[1] instanceof NullMarker) && parms[1] instanceof Character) {
						right = ((Character)parms[1]).charValue();
					}

					// The operation is picked by the full key's hash; if none matches, result
					// stays null. ~ uses only the left operand, and >> keeps the sign, so -8 >> 1
					// gives -4.
					if (hash == 650185641)
					{
						result = new Integer(left & right);
					} else if (hash == -1225951823) {
						result = new Integer(left | right);
					} else if (hash == 650207789) {
						result = new Integer(left ^ right);
					} else if (hash == 650198181) {
						result = new Integer(~ left);
					} else if (hash == -112071432) {
						result = new Integer(left << right);
					} else if (hash == -112071426) {
						result = new Integer(left >> right);
					}
				}
			}
		}
		else if (hash == 1555800524)
		{
			// milliseconds since January 1, 2000 (UTC)
			result = new Integer((int) (System.currentTimeMillis() -
										946684800000L));
		}

		else if (hash == 1892496313)
		{
			// Seconds since the same 2000 epoch as the branch above.
			result = new Integer((int) ((System.currentTimeMillis() -
										 946684800000L) /
										1000));
		}

		else if (hash == -1081065843)
		{
			// The long from freeMemory is narrowed to int.
			result = new Integer((int) Runtime.getRuntime().freeMemory());
		}

		else if (hash == -921304731)
		{
			result = new Integer((int) Runtime.getRuntime().totalMemory());
		}

		else if (hash == 774293770)
		{
			// Only requests a collection; the result stays null.
			Runtime.getRuntime().gc();
		}

		return result;
	}

	/**
	 * Get an iterator over the root level object; <code>null</code> by default.
	 */
	public EntryIterator getRootObject()
	{
		return null;
	}

	/**
	 * Find an object; <code>null</code> by default.
	 */
	public EntryIterator findObject(String id)
	{
		return null;
	}

	/**
	 * Get the text of a field; an empty string by default.
	 */
	public String getText(String name)
	{
		return "";
	}

	/**
	 * Get a map of the properties for this ScriptBridge class.
	 */
	public Hashtable getPropertyMap()
	{
		return null;
	}

	/**
	 * Get a map of the methods for this ScriptBridge class.
	 */
	public Hashtable getMethodMap()
	{
		return null;
	}
}
