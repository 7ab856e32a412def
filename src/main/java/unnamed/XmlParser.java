/*
 * Pulls XML markup from a Reader through a buffered one-character lookahead and hands it out one
 * ParseEvent at a time. peekEvent parses lazily and keeps the event until nextEvent takes it. Each
 * start tag pushes its raw name, its event and the prefix map that was in force before it onto
 * openTags. The matching end tag is checked against the top entry and restores that map, so
 * namespace declarations last only as long as their element. An empty element leaves its end event
 * in pendingEnd, which the next parse returns before any more input is read.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * XML pull parser: turns the characters of a Reader into ParseEvents
 * (1 comment, 2 doctype, 8 end of document, 16 end tag, 32 processing
 * instruction, 64 start tag, 128 text, 256 whitespace). Entities and CDATA
 * sections are decoded into the text; an empty element gives a start and an
 * end tag. Script name "XmlParser".
 */
public final class XmlParser extends TokenReader
{
	private Reader reader;
	private char[] buffer;
	private int bufferPos = 0;
	private int bufferLength = 0;
	/**
	 * -2 means no character is held; -1 means end of input; any other value is the held character.
	 */
	private int peeked = -2;
	/**
	 * Only readChar counts newlines, so peeking at a '\n' does not move the line.
	 */
	private int line = 1;

	/**
	 * The event parsed by peekEvent and not yet taken by nextEvent.
	 */
	private ParseEvent next = null;
	private ParseEvent pendingEnd = null;
	/**
	 * Entries are Object[] { raw name, start TagEvent, prefix map outside the element }, innermost
	 * last.
	 */
	private Vector openTags = new Vector();
	private Namespace prefixMap = Namespace.EMPTY;

	public XmlParser(Reader reader) throws IOException
	{
		this(reader, 128);
	}

	public XmlParser(Reader reader, int bufferSize) throws IOException
	{
		this.reader = reader;
		// A size of zero or less falls back to 128 characters.
		this.buffer = new char[bufferSize > 0 ? bufferSize : 128];
		// Primes the lookahead, so a failing first read already throws from the constructor.
		peekChar();
	}

	public final ParseEvent peekEvent()
	{
		if (this.next == null)
		{
			try
			{
				this.next = parseEvent();
			}
			catch (IOException e)
			{
				// The checked IOException leaves unchanged, even though neither this method nor
				// nextEvent declares it.
				throw XmlParser.<RuntimeException>rethrow(e);
			}
		}
		return this.next;
	}

	public final ParseEvent nextEvent()
	{
		ParseEvent event = peekEvent();
		// Clearing the cache makes the next peekEvent parse a new event.
		this.next = null;
		return event;
	}

	private int peekChar() throws IOException
	{
		if (this.peeked == -2)
		{
			if (this.bufferPos == this.bufferLength)
			{
				// Refills only once every buffered character has been handed out.
				this.bufferLength = this.reader.read(this.buffer, 0, this.buffer.length);
				this.bufferPos = 0;
			}
			// After end of input bufferLength stays at or below zero while bufferPos is 0, so the
			// two never match again and the reader is not called again. A read that returns 0
			// characters also counts as the end.
			this.peeked = this.bufferLength <= 0 ? -1 : this.buffer[this.bufferPos++];
		}
		return this.peeked;
	}

	private int readChar() throws IOException
	{
		int c = peekChar();
		this.peeked = -2;
		if (c == '\n') this.line++;
		return c;
	}

	private void expect(String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			if (readChar() != s.charAt(i)) fail(s + " expected");
		}
	}

	private void fail(String message) throws IOException
	{
		throw new ParseException(message, null, this.line, -1);
	}

	private void skipWhitespace() throws IOException
	{
		while (peekChar() != -1 && peekChar() <= ' ') readChar();
	}

	// reads up to (not including) the given end marker
	private String readUntil(String end) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		while (true)
		{
			int c = readChar();
			if (c == -1) fail(end + " expected");
			sb.append((char) c);
			// The endsWith test runs only when the last character matches; for "a--b-->" with end
			// "-->" the result is "a--b".
			if (c == end.charAt(end.length() - 1) && sb.length() >= end.length() && sb.toString().endsWith(end))
			{
				sb.setLength(sb.length() - end.length());
				return sb.toString();
			}
		}
	}

	private String readName() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		// A name ends at whitespace, '>', '/', '=', '<' or end of input.
		while ((c = peekChar()) != -1 && c > ' ' && c != '>' && c != '/' && c != '=' && c != '<')
		{
			sb.append((char) readChar());
		}
		if (sb.length() == 0) fail("name expected");
		return sb.toString();
	}

	// the text after '&', up to and including ';'
	private void readEntity(StringBuffer sb) throws IOException
	{
		StringBuffer name = new StringBuffer();
		int c;
		// At most 10 characters are taken. Without a closing ';', as in "a & b", the '&' and the
		// characters read are kept as plain text.
		while ((c = peekChar()) != -1 && c != ';' && c != '<' && c > ' ' && name.length() < 10)
		{
			name.append((char) readChar());
		}
		String n = name.toString();
		if (c != ';')
		{
			sb.append('&').append(n);
			return;
		}
		readChar();
		// For example "#x41" gives parseReference("41", 16) = 65, which is 'A'. Names not listed,
		// such as "nbsp", are kept verbatim with their '&' and ';'.
		if (n.equals("lt")) sb.append('<');
		else if (n.equals("gt")) sb.append('>');
		else if (n.equals("amp")) sb.append('&');
		else if (n.equals("quot")) sb.append('"');
		else if (n.equals("apos")) sb.append('\'');
		else if (n.startsWith("#x")) sb.append((char) parseReference(n.substring(2), 16));
		else if (n.startsWith("#")) sb.append((char) parseReference(n.substring(1), 10));
		else sb.append('&').append(n).append(';');
	}

	// the number of a character reference; bad digits are a parse error
	private int parseReference(String digits, int radix) throws IOException
	{
		try { return Integer.parseInt(digits, radix); }
		catch (NumberFormatException e) { fail("bad character reference"); return -1; }
	}

	private ParseEvent parseEvent() throws IOException
	{
		ParseEvent event;
		// The line is taken before anything is consumed, so an event carries the line where it
		// began.
		int line = this.line;
		if (this.pendingEnd != null)
		{
			event = this.pendingEnd;
			this.pendingEnd = null;
		}
		else if (peekChar() == -1)
		{
			event = new ParseEvent(8, null);
		}
		else if (peekChar() != '<')
		{
			StringBuffer sb = new StringBuffer();
			boolean blank = true;
			int c;
			while ((c = peekChar()) != -1 && c != '<')
			{
				readChar();
				if (c == '&') readEntity(sb);
				else sb.append((char) c);
				// Any character above space, including the '&' of an entity, makes the run text
				// (128) instead of whitespace (256).
				if (c > ' ') blank = false;
			}
			event = new ParseEvent(blank ? 256 : 128, sb.toString());
		}
		else
		{
			readChar();
			int c = peekChar();
			if (c == '/')
			{
				readChar();
				String name = readName();
				// Whitespace is allowed between an end tag's name and its '>'.
				skipWhitespace();
				expect(">");
				event = closeTag(name);
			}
			else if (c == '?')
			{
				readChar();
				event = new ParseEvent(32, readUntil("?>"));
			}
			else if (c == '!')
			{
				readChar();
				if (peekChar() == '-')
				{
					expect("--");
					event = new ParseEvent(1, readUntil("-->"));
				}
				else if (peekChar() == '[')
				{
					expect("[CDATA[");
					// CDATA always gives a text event of its own, even when blank, and it is not
					// joined with the text around it.
					event = new ParseEvent(128, readUntil("]]>"));
				}
				else
				{
					StringBuffer sb = new StringBuffer();
					// Counts '[' against ']' so that a '>' inside an internal subset such as
					// "[<!ENTITY b 'c'>]" does not end the declaration.
					int depth = 0;
					while ((c = readChar()) != '>' || depth > 0)
					{
						if (c == -1) fail("> expected");
						if (c == '[') depth++;
						else if (c == ']') depth--;
						sb.append((char) c);
					}
					event = new ParseEvent(2, sb.toString());
				}
			}
			else
			{
				event = openTag();
			}
		}
		event.lineNumber = line;
		return event;
	}

	private ParseEvent openTag() throws IOException
	{
		String rawName = readName();
		Vector rawAttributes = new Vector();
		while (true)
		{
			skipWhitespace();
			int c = peekChar();
			if (c == -1) fail("> expected");
			// The '>' or '/' is left unread here and is consumed after the loop.
			if (c == '>' || c == '/') break;
			String name = readName();
			skipWhitespace();
			expect("=");
			skipWhitespace();
			int quote = readChar();
			if (quote != '"' && quote != '\'') fail("quote expected");
			StringBuffer value = new StringBuffer();
			while ((c = readChar()) != quote)
			{
				// Entities are decoded in values, a raw '<' is rejected, and a repeated attribute
				// name is kept twice.
				if (c == -1 || c == '<') fail("end of attribute value expected");
				if (c == '&') readEntity(value);
				else value.append((char) c);
			}
			rawAttributes.addElement(new String[] { name, value.toString() });
		}
		boolean empty = readChar() == '/';
		if (empty) expect(">");

		Namespace outer = this.prefixMap;
		// All declarations of the tag are applied before anything is resolved, so the element and
		// its attributes see them whatever order they appear in.
		if (this.processNamespaces)
		{
			for (int i = 0; i < rawAttributes.size(); i++)
			{
				String[] attribute = (String[]) rawAttributes.elementAt(i);
				if (attribute[0].equals("xmlns")) this.prefixMap = new Namespace(this.prefixMap, "", attribute[1]);
				else if (attribute[0].startsWith("xmlns:")) this.prefixMap = new Namespace(this.prefixMap, attribute[0].substring(6), attribute[1]);
			}
		}
		Vector attributes = new Vector();
		for (int i = 0; i < rawAttributes.size(); i++)
		{
			String[] attribute = (String[]) rawAttributes.elementAt(i);
			String[] resolved = resolve(attribute[0], false);
			attributes.addElement(new Attribute(resolved[0], resolved[1], attribute[1]));
		}
		String[] resolved = resolve(rawName, true);
		TagEvent start = new TagEvent(64, resolved[0], resolved[1], attributes);
		// outer is stored so that closeTag can drop this tag's declarations.
		this.openTags.addElement(new Object[] { rawName, start, outer });
		// closeTag runs at once, so it pops the tag and restores the prefix map before the start
		// event is returned.
		if (empty) this.pendingEnd = closeTag(rawName);
		return start;
	}

	// [namespace, local name] of a possibly prefixed name
	private String[] resolve(String name, boolean element)
	{
		// With namespaces off, or for an unprefixed attribute, the namespace is "". An unprefixed
		// element uses the default mapping under "".
		if (!this.processNamespaces) return new String[] { "", name };
		int colon = name.indexOf(':');
		if (colon < 0 && !element) return new String[] { "", name };
		String ns = this.prefixMap.lookupValue(colon < 0 ? "" : name.substring(0, colon));
		// An unbound prefix keeps the whole name: "x:a" with x unknown gives ["", "x:a"].
		if (ns == null) return new String[] { "", name };
		return new String[] { ns, name.substring(colon + 1) };
	}

	private ParseEvent closeTag(String rawName) throws IOException
	{
		if (this.openTags.isEmpty()) fail("unexpected </" + rawName + ">");
		Object[] open = (Object[]) this.openTags.lastElement();
		// Only the innermost open tag may close; "<a><b></a>" fails with "</b> expected".
		if (!rawName.equals(open[0])) fail("</" + open[0] + "> expected");
		this.openTags.removeElementAt(this.openTags.size() - 1);
		this.prefixMap = (Namespace) open[2];
		TagEvent start = (TagEvent) open[1];
		// The end tag reuses the start tag's resolved namespace and name, and it has no
		// attributes.
		return new TagEvent(16, start.getNamespace(), start.getName(), null);
	}

	/**
	 * The unchecked cast to T, which is inferred as RuntimeException at the call site, lets a
	 * checked exception be thrown undeclared. The return type lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/** A start or end tag: namespace, name and (start tag only) the attributes. */
	static final class TagEvent extends ParseEvent
	{
		private String namespace;
		private String name;
		private Vector attributes;

		TagEvent(int type, String namespace, String name, Vector attributes)
		{
			super(type, null);
			this.namespace = namespace;
			this.name = name;
			this.attributes = attributes;
		}

		public final Vector getAttributes()
		{
			return this.attributes;
		}

		public final String getName()
		{
			return this.name;
		}

		public final String getNamespace()
		{
			return this.namespace;
		}

		public final String toString()
		{
			// A start tag prints as "<name [attributes]>" using the Vector's toString; an end tag
			// prints as "</name>".
			return (this.type == 64 ? "<" : "</") + this.name + (this.attributes != null ? " " + this.attributes : "") + ">";
		}
	}
}
