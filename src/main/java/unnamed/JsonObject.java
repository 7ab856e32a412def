/*
 * Stores a JSON object as a Hashtable of values plus keyList, a Vector of keys in insertion order,
 * so write emits members in the order they were first put. The static parser (next, expect,
 * readMembers, readElements, readValue, readString) walks the text through a one-element int array
 * holding the read position. JsonArray reuses that parser and also write, toLong and toBoolean.
 * Lookups go through find, which tries the whole path as a key before walking dotted segments.
 * Getters built on find throw BridgeException, return a default or return null when nothing is
 * found.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON object: reads and writes JSON text and looks values up by dotted paths
 * ("a.b.0.c", where a number selects an element of an array).
 * Numbers are read as Integer when they fit, else Long, else Double.
 * Scripts create it as "JSONObject" and call it with the org.json method names.
 */
public class JsonObject extends BaseInterpreter {

	/** The JSON null value. */
	public static final Object NULL = new NullMarker();

	/**
	 * put never stores Java null here; a JSON null is stored as the NULL marker.
	 */
	private Hashtable map = new Hashtable();
	/**
	 * Keeps keys in first-insertion order for write and keys(). put and remove keep it in step
	 * with map.
	 */
	private Vector keyList = new Vector();

	public JsonObject() {
	}

	/**
	 * Parses JSON text that holds an object.
	 * @throws BridgeException if the text is not a JSON object
	 */
	public JsonObject(String text) {
		// Starts at 0. expect skips leading whitespace and consumes the opening brace, then
		// readMembers fills this object.
		int[] pos = new int[1];
		expect(text, pos, '{');
		readMembers(this, text, pos);
	}

	// ---------------------------------------------------------------
	// Lookup
	// ---------------------------------------------------------------

	private Object find(String path) {
		// A key that itself contains dots is found here first, before the path is split.
		Object o = map.get(path);
		if (o != null || path.indexOf('.') == -1) {
			return o;
		}
		// Walks one segment at a time. For "a.b.0.c", a and b are looked up in objects, 0 is
		// parsed as an index into the array found at b, and c is read from the object at that
		// index. A non-numeric segment on an array, or any segment on a plain value, gives null.
		Object current = this;
		int start = 0;
		while (current != null) {
			int dot = path.indexOf('.', start);
			String part = dot == -1 ? path.substring(start) : path.substring(start, dot);
			if (current instanceof JsonObject) {
				current = ((JsonObject) current).map.get(part);
			} else if (current instanceof JsonArray) {
				try {
					current = ((JsonArray) current).get(Integer.parseInt(part));
				} catch (NumberFormatException e) {
					return null;
				}
			} else {
				return null;
			}
			if (dot == -1) {
				return current;
			}
			start = dot + 1;
		}
		return null;
	}

	/** The value at the path, or null when there is none. */
	public Object get(String path) {
		return find(path);
	}

	/**
	 * The value at the path.
	 * @throws BridgeException when there is no value
	 */
	public Object getValue(String path) {
		// Only a missing value throws; a JSON null is the NULL marker and is returned as is.
		Object o = find(path);
		if (o == null) {
			throw new BridgeException("JsonObject[" + path + "] not found");
		}
		return o;
	}

	/** The text of the value at the path (a number gives its digits). */
	public String getString(String path) {
		return getValue(path).toString();
	}

	public String getString(String path, String def) {
		Object o = find(path);
		return (o == null || o instanceof NullMarker) ? def : o.toString();
	}

	public int getInt(String path) {
		// A Double is truncated toward zero and the int cast narrows a long; a string is parsed
		// after trimming.
		return (int) toLong(getValue(path), path);
	}

	public int getInt(String path, int def) {
		return (int) getLong(path, (long) def);
	}

	public long getLong(String path) {
		return toLong(getValue(path), path);
	}

	/**
	 * A missing value, JSON null and a value toLong rejects all give the default, so the
	 * conversion never lets a BridgeException out.
	 */
	public long getLong(String path, long def) {
		Object o = find(path);
		if (o == null || o instanceof NullMarker) {
			return def;
		}
		try {
			return toLong(o, path);
		} catch (BridgeException e) {
			return def;
		}
	}

	/** True for JSON true or the text "true"; false when there is no value. */
	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def) {
		return toBoolean(find(path), def);
	}

	/** The object at the path, or null. */
	public JsonObject getObject(String path) {
		Object o = find(path);
		return o instanceof JsonObject ? (JsonObject) o : null;
	}

	/** The array at the path, or null. */
	public JsonArray getArray(String path) {
		Object o = find(path);
		return o instanceof JsonArray ? (JsonArray) o : null;
	}

	public boolean has(String path) {
		return find(path) != null;
	}

	// ---------------------------------------------------------------
	// Changes
	// ---------------------------------------------------------------

	public JsonObject put(String key, Object value) {
		// Hashtable cannot hold null, so putting null deletes the key instead. To store a JSON
		// null, put the NULL marker.
		if (value == null) {
			remove(key);
			return this;
		}
		// A repeated key keeps its first position in keyList and only its value changes.
		if (!map.containsKey(key)) {
			keyList.addElement(key);
		}
		map.put(key, value);
		return this;
	}

	public JsonObject put(String key, int value) {
		return put(key, new Integer(value));
	}

	public JsonObject put(String key, long value) {
		return put(key, new Long(value));
	}

	public JsonObject put(String key, boolean value) {
		return put(key, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public Object remove(String key) {
		keyList.removeElement(key);
		return map.remove(key);
	}

	public Enumeration keys() {
		return keyList.elements();
	}

	public int size() {
		return map.size();
	}

	// ---------------------------------------------------------------
	// Output
	// ---------------------------------------------------------------

	public String toString() {
		StringBuffer sb = new StringBuffer();
		write(sb, this, -1, 0);
		return sb.toString();
	}

	/** JSON text with the given number of spaces per level. */
	public String toJsonString(int indent) {
		StringBuffer sb = new StringBuffer();
		write(sb, this, indent, 0);
		return sb.toString();
	}

	/** The JSON text as UTF-8 bytes. */
	public byte[] toBytes() {
		return TextUtil.stringToBytes(toString());
	}

	/**
	 * Recursive writer. An indent below zero gives compact text with no line breaks or padding.
	 * Otherwise each member or element starts a new line indented by indent times its depth. For
	 * example, {"a":[1]} at indent 2 puts "a": [ two spaces in, 1 four spaces in, ] two spaces in,
	 * and } at the margin, each on its own line.
	 */
	static void write(StringBuffer sb, Object value, int indent, int level) {
		if (value instanceof JsonObject) {
			JsonObject obj = (JsonObject) value;
			sb.append('{');
			for (int i = 0; i < obj.keyList.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				newLine(sb, indent, level + 1);
				String key = (String) obj.keyList.elementAt(i);
				quote(sb, key);
				sb.append(indent < 0 ? ":" : ": ");
				write(sb, obj.map.get(key), indent, level + 1);
			}
			if (obj.keyList.size() > 0) {
				newLine(sb, indent, level);
			}
			sb.append('}');
		} else if (value instanceof JsonArray) {
			JsonArray arr = (JsonArray) value;
			sb.append('[');
			for (int i = 0; i < arr.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				newLine(sb, indent, level + 1);
				write(sb, arr.get(i), indent, level + 1);
			}
			if (arr.size() > 0) {
				newLine(sb, indent, level);
			}
			sb.append(']');
		} else if (value == null || value instanceof NullMarker) {
			sb.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		} else {
			// Any other value, strings included, is written as the quoted text of its toString.
			quote(sb, value.toString());
		}
	}

	private static void newLine(StringBuffer sb, int indent, int level) {
		if (indent >= 0) {
			sb.append('\n');
			for (int i = 0; i < indent * level; i++) {
				sb.append(' ');
			}
		}
	}

	static void quote(StringBuffer sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < ' ') {
					String hex = Integer.toHexString(c);
					sb.append("\\u");
					for (int j = hex.length(); j < 4; j++) {
						sb.append('0');
					}
					sb.append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	// ---------------------------------------------------------------
	// Conversions shared with JsonArray
	// ---------------------------------------------------------------

	static long toLong(Object o, Object key) {
		if (o instanceof Integer) {
			return ((Integer) o).intValue();
		}
		if (o instanceof Long) {
			return ((Long) o).longValue();
		}
		if (o instanceof Double) {
			// Truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
			return (long) ((Double) o).doubleValue();
		}
		if (o instanceof String) {
			try {
				// Only whole-number text parses: " 42 " gives 42, while "4.5" falls through to the
				// exception.
				return Long.parseLong(((String) o).trim());
			} catch (NumberFormatException e) {
			}
		}
		// key only names the value in the message.
		throw new BridgeException("JSON value [" + key + "] is not a number");
	}

	static boolean toBoolean(Object o, boolean def) {
		if (o == null || o instanceof NullMarker) {
			return def;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		// Other values compare their text with "true" ignoring case, so "TRUE" is true but the
		// number 1 is false.
		return "true".equalsIgnoreCase(o.toString());
	}

	// ---------------------------------------------------------------
	// Parser shared with JsonArray; pos[0] is the read position
	// ---------------------------------------------------------------

	private static char next(String s, int[] pos) {
		// Skips spaces, tabs and line breaks but leaves pos[0] on the returned character, so
		// callers decide whether to consume it. Running off the end throws.
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]);
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
				return c;
			}
			pos[0]++;
		}
		throw new BridgeException("Unexpected end of JSON text");
	}

	static void expect(String s, int[] pos, char c) {
		if (next(s, pos) != c) {
			throw new BridgeException("Expected '" + c + "' at " + pos[0]);
		}
		pos[0]++;
	}

	static void readMembers(JsonObject obj, String s, int[] pos) {
		if (next(s, pos) == '}') {
			pos[0]++;
			return;
		}
		while (true) {
			if (next(s, pos) != '"') {
				throw new BridgeException("Expected a key at " + pos[0]);
			}
			String key = readString(s, pos);
			expect(s, pos, ':');
			// A duplicate key in the text replaces the earlier value but keeps its first position.
			obj.put(key, readValue(s, pos));
			char c = next(s, pos);
			// The separator is consumed before it is checked, which is why the error position
			// subtracts one. A trailing comma before } is rejected on the next pass, because a key
			// must start with a quote.
			pos[0]++;
			if (c == '}') {
				return;
			}
			if (c != ',') {
				throw new BridgeException("Expected ',' or '}' at " + (pos[0] - 1));
			}
		}
	}

	static void readElements(JsonArray arr, String s, int[] pos) {
		if (next(s, pos) == ']') {
			pos[0]++;
			return;
		}
		while (true) {
			// Arrays have no such key check, so "[1,]" fails inside readValue when it finds ]
			// instead of a value.
			arr.add(readValue(s, pos));
			char c = next(s, pos);
			pos[0]++;
			if (c == ']') {
				return;
			}
			if (c != ',') {
				throw new BridgeException("Expected ',' or ']' at " + (pos[0] - 1));
			}
		}
	}

	private static Object readValue(String s, int[] pos) {
		char c = next(s, pos);
		if (c == '{') {
			pos[0]++;
			JsonObject obj = new JsonObject();
			readMembers(obj, s, pos);
			return obj;
		}
		if (c == '[') {
			pos[0]++;
			JsonArray arr = new JsonArray();
			readElements(arr, s, pos);
			return arr;
		}
		if (c == '"') {
			return readString(s, pos);
		}
		if (s.startsWith("true", pos[0])) {
			pos[0] += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", pos[0])) {
			pos[0] += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", pos[0])) {
			pos[0] += 4;
			return NULL;
		}
		int start = pos[0];
		// Reads the longest run of number characters without checking its shape. A malformed run
		// such as "1-2" is left to the parse calls below.
		while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) != -1) {
			pos[0]++;
		}
		String number = s.substring(start, pos[0]);
		try {
			// Whole numbers take the smallest type that holds them: 42 is an Integer, 3000000000 a
			// Long, and 99999999999999999999 falls past both to Double.
			if (number.indexOf('.') == -1 && number.indexOf('e') == -1 && number.indexOf('E') == -1) {
				try {
					return new Integer(Integer.parseInt(number));
				} catch (NumberFormatException e) {
					try {
						return new Long(Long.parseLong(number));
					} catch (NumberFormatException e2) {
					}
				}
			}
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			// Also reached when no number characters were read, for example at an unquoted word,
			// since parsing the empty text fails.
			throw new BridgeException("Unexpected character at " + start);
		}
	}

	private static String readString(String s, int[] pos) {
		StringBuffer sb = new StringBuffer();
		// pos[0] is on the opening quote, so reading starts one character later. On success pos[0]
		// is set just past the closing quote.
		int i = pos[0] + 1;
		while (true) {
			if (i >= s.length()) {
				throw new BridgeException("Unterminated string at " + pos[0]);
			}
			char c = s.charAt(i++);
			if (c == '"') {
				break;
			}
			if (c == '\\') {
				if (i >= s.length()) {
					throw new BridgeException("Unterminated string at " + pos[0]);
				}
				c = s.charAt(i++);
				switch (c) {
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'u':
					try {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					} catch (RuntimeException e) {
						throw new BridgeException("Bad \\u escape at " + i);
					}
					i += 4;
					break;
				default:
					// '"', '\\' and '/' stand for themselves
					break;
				}
			}
			sb.append(c);
		}
		pos[0] = i;
		return sb.toString();
	}

	// ---------------------------------------------------------------
	// Scripting (org.json method names)
	// ---------------------------------------------------------------

	public Object getObjectValue(Object key, String name, ScriptContext sc) {
		// Script property access treats the key's text as a path, so dotted paths work there too.
		return get(key.toString());
	}

	public Object callMethod(String name, Object[] args, ScriptContext sc) {
		int hash = name.hashCode();
		if (hash == "get".hashCode()) {
			return getValue((String) args[0]);
		} else if (hash == "opt".hashCode()) {
			return get((String) args[0]);
		} else if (hash == "getString".hashCode()) {
			return getString((String) args[0]);
		} else if (hash == "optString".hashCode()) {
			return getString((String) args[0], args.length > 1 ? (String) args[1] : "");
		} else if (hash == "getInt".hashCode()) {
			return new Integer(getInt((String) args[0]));
		} else if (hash == "optInt".hashCode()) {
			return new Integer(getInt((String) args[0], args.length > 1 ? Interpreter.toInt(args[1]) : 0));
		} else if (hash == "getLong".hashCode()) {
			return new Long(getLong((String) args[0]));
		} else if (hash == "getBoolean".hashCode() || hash == "optBoolean".hashCode()) {
			return getBoolean((String) args[0], args.length > 1 && Interpreter.toBoolean(args[1])) ? Boolean.TRUE : Boolean.FALSE;
		} else if (hash == "getJSONObject".hashCode() || hash == "optJSONObject".hashCode()) {
			return getObject((String) args[0]);
		} else if (hash == "getJSONArray".hashCode() || hash == "optJSONArray".hashCode()) {
			return getArray((String) args[0]);
		} else if (hash == "has".hashCode()) {
			return has((String) args[0]) ? Boolean.TRUE : Boolean.FALSE;
		} else if (hash == "isNull".hashCode()) {
			// True both for a missing key and for a JSON null.
			Object o = get((String) args[0]);
			return (o == null || o instanceof NullMarker) ? Boolean.TRUE : Boolean.FALSE;
		} else if (hash == "put".hashCode()) {
			return put((String) args[0], args[1]);
		} else if (hash == "remove".hashCode()) {
			return remove((String) args[0]);
		} else if (hash == "length".hashCode()) {
			return new Integer(size());
		} else if (hash == "keys".hashCode()) {
			return keys();
		} else if (hash == "toString".hashCode()) {
			// With an argument the text is indented by that many spaces per level; without one it
			// is compact.
			return (args != null && args.length > 0) ? toJsonString(Interpreter.toInt(args[0])) : toString();
		}
		return super.callMethod(name, args, sc);
	}
}
