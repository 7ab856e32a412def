package unnamed;

public final class StringHelper
{
	public static String concat3(String prefix, String sep, String name)
	{
		// Capacity is the exact total length, so the buffer never grows; a null argument throws
		// NullPointerException.
		StringBuffer b = new StringBuffer(prefix.length() + sep.length() + name.length()); // with provisions
		b.append(prefix);
		b.append(sep);
		b.append(name);
		return b.toString();
	};
	public static String concat4(String prefix, String sep, String name, String tail)
	{
		StringBuffer b = new StringBuffer(prefix.length() + sep.length() + name.length() + tail.length()); // with provisions
		b.append(prefix);
		b.append(sep);
		b.append(name);
		b.append(tail);
		return b.toString();
	};
	public static String trimBlankLines(String s)
	{
		boolean stripBlankLines = true;// ..remove leading empty lines and tabs after extraction
		// Tabs are replaced everywhere, not just in leading lines.
		s = s.replace('\t', ' ');// -- eliminate tabs from code
		while (stripBlankLines)
		{
			int i = s.indexOf('\n');
			if (i != -1)
			{
				String line = s.substring(0, i);
				if (line.trim().length() == 0)
				{
					// Example: "\n \t\nx\n" becomes "x\n"; a final line without '\n' is always
					// kept.
					s = s.substring(i + 1);
				}
				else
				{
					stripBlankLines = false;// found non-blank line, stop here
				}
			}
			else
			{
				stripBlankLines = false;
			}
		}
		return s;
	}
}
