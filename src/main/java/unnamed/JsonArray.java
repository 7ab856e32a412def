/*
 * Holds a JSON array as a Vector of values, with JSON null stored as JsonObject.NULL so that a
 * stored null never reads as a missing element. Parsing and output reuse JsonObject's static
 * helpers: the text constructor reads the bracket with expect and the elements with readElements,
 * and toString calls JsonObject.write in compact form. Typed getters build on get, which returns
 * null outside the bounds, and on getValue, which turns that null into a BridgeException.
 */
package unnamed;

import java.util.Vector;

/**
 * A JSON array; it shares the parser and writer of JsonObject.
 * Scripts create it as "JSONArray" and call it with the org.json method names.
 */
public class JsonArray extends BaseInterpreter {

	private Vector list = new Vector();

	public JsonArray() {
	}

	/**
	 * Parses JSON text that holds an array.
	 * @throws BridgeException if the text is not a JSON array
	 */
	public JsonArray(String text) {
		// A one-element array lets the JsonObject helpers advance a shared read position.
		int[] pos = new int[1];
		JsonObject.expect(text, pos, '[');
		JsonObject.readElements(this, text, pos);
	}

	public int size() {
		return list.size();
	}

	/** The element at the index, or null when there is none. */
	public Object get(int index) {
		// Out-of-range indexes, negative ones included, give null instead of an exception. A JSON
		// null comes back as the NULL marker, not as null.
		return (index < 0 || index >= list.size()) ? null : list.elementAt(index);
	}

	private Object getValue(int index) {
		Object o = get(index);
		if (o == null) {
			throw new BridgeException("JsonArray[" + index + "] not found");
		}
		return o;
	}

	public JsonObject getObject(int index) {
		Object o = get(index);
		return o instanceof JsonObject ? (JsonObject) o : null;
	}

	public JsonArray getArray(int index) {
		Object o = get(index);
		return o instanceof JsonArray ? (JsonArray) o : null;
	}

	public String getString(int index) {
		return getValue(index).toString();
	}

	public String getString(int index, String def) {
		Object o = get(index);
		return (o == null || o instanceof NullMarker) ? def : o.toString();
	}

	public int getInt(int index) {
		// The boxed index is used only in the error message. A Double is truncated toward zero by
		// toLong, and the int cast then narrows the long.
		return (int) JsonObject.toLong(getValue(index), new Integer(index));
	}

	public long getLong(int index) {
		return JsonObject.toLong(getValue(index), new Integer(index));
	}

	public boolean getBoolean(int index) {
		// Uses get rather than getValue, so a missing element gives false instead of an exception.
		return JsonObject.toBoolean(get(index), false);
	}

	public void add(Object value) {
		list.addElement(value == null ? JsonObject.NULL : value);
	}

	/** Replaces the element at the index; the array grows with nulls when needed. */
	public void set(int index, Object value) {
		// Pads with NULL up to the index. On a two-element array, set(4, x) adds NULLs at 2, 3 and
		// 4, then replaces index 4 with x.
		while (list.size() <= index) {
			list.addElement(JsonObject.NULL);
		}
		list.setElementAt(value == null ? JsonObject.NULL : value, index);
	}

	public Object remove(int index) {
		// Unlike get, an index outside the bounds throws from Vector.elementAt.
		Object o = list.elementAt(index);
		list.removeElementAt(index);
		return o;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		JsonObject.write(sb, this, -1, 0);
		return sb.toString();
	}

	// ---------------------------------------------------------------
	// Scripting (org.json method names)
	// ---------------------------------------------------------------

	public Object getObjectValue(Object index, String name, ScriptContext sc) {
		return get(Interpreter.toInt(index));
	}

	public Object callMethod(String name, Object[] args, ScriptContext sc) {
		int hash = name.hashCode();
		if (hash == "get".hashCode()) {
			return getValue(Interpreter.toInt(args[0]));
		} else if (hash == "opt".hashCode()) {
			return get(Interpreter.toInt(args[0]));
		} else if (hash == "getString".hashCode()) {
			return getString(Interpreter.toInt(args[0]));
		} else if (hash == "optString".hashCode()) {
			return getString(Interpreter.toInt(args[0]), args.length > 1 ? (String) args[1] : "");
		} else if (hash == "getInt".hashCode()) {
			return new Integer(getInt(Interpreter.toInt(args[0])));
		} else if (hash == "getLong".hashCode()) {
			return new Long(getLong(Interpreter.toInt(args[0])));
		} else if (hash == "getBoolean".hashCode() || hash == "optBoolean".hashCode()) {
			return getBoolean(Interpreter.toInt(args[0])) ? Boolean.TRUE : Boolean.FALSE;
		} else if (hash == "getJSONObject".hashCode() || hash == "optJSONObject".hashCode()) {
			return getObject(Interpreter.toInt(args[0]));
		} else if (hash == "getJSONArray".hashCode() || hash == "optJSONArray".hashCode()) {
			return getArray(Interpreter.toInt(args[0]));
		} else if (hash == "put".hashCode()) {
			// Two arguments set the element at an index; one argument appends. Either way the
			// array itself is returned, so script calls can be chained.
			if (args.length > 1) {
				set(Interpreter.toInt(args[0]), args[1]);
			} else {
				add(args[0]);
			}
			return this;
		} else if (hash == "remove".hashCode()) {
			return remove(Interpreter.toInt(args[0]));
		} else if (hash == "length".hashCode()) {
			return new Integer(size());
		} else if (hash == "toString".hashCode()) {
			return toString();
		}
		return super.callMethod(name, args, sc);
	}
}
