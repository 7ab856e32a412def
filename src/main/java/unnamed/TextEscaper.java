/*
 * Static string helpers for Latin-1 byte decoding and XML escaping.
 */
package unnamed;

public final class TextEscaper
{
	private static int flags = 2;

	public TextEscaper()
	{
		super();
	}

	/**
	 * Maps each ISO-8859-1 byte to the char with the same unsigned value and stops at the first
	 * zero byte; null gives null. Example: byte 0xE9 reads as -23 and is masked to 233.
	 */
	public static String latin1Decode(String s)
	{
		if(s == null)
		{
			return null;
		} else
		{
			byte bytes[];
			try
			{
				bytes = s.getBytes("ISO-8859-1");
			} catch(java.io.UnsupportedEncodingException e)
			{
				bytes = s.getBytes();
			}
			char decoded[] = new char[bytes.length];
			int length = bytes.length;
			int i = 0;
			do
			{
				if(i >= length || bytes[i] == 0)
					break;
				if(bytes[i] < 0)
					decoded[i] = (char)(bytes[i] & 0xff);
				else
					decoded[i] = (char)bytes[i];
				i++;
			} while(true);
			return new String(decoded, 0, i);
		}
	}

	/**
	 * Escapes the four XML special characters; when bit 1 of escapeFlags is set, chars from 128 up
	 * become decimal references, so 'é' becomes &#233;.
	 */
	public static String escapeXml(String s, int escapeFlags)
	{
		int length = s.length();
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < length; i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
			case 38: // '&'
				sb.append("&amp;");
				break;

			case 60: // '<'
				sb.append("&lt;");
				break;

			case 62: // '>'
				sb.append("&gt;");
				break;

			case 34: // '"'
				sb.append("&quot;");
				break;

			default:
				if(c >= '\200' && (1 & escapeFlags) != 0)
					sb.append((new StringBuffer()).append("&#").append((int)c).append(";").toString());
				else
					sb.append(c);
				break;
			}
		}

		return sb.toString();
	}

}
