package unnamed;

public final class TextEscaper
{
	private static int flags = 2;

	public TextEscaper()
	{
		super();
	}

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
			int i = bytes.length;
			int l_i = 0;
			do
			{
				if(l_i >= i || bytes[l_i] == 0)
					break;
				if(bytes[l_i] < 0)
					decoded[l_i] = (char)(bytes[l_i] & 0xff);
				else
					decoded[l_i] = (char)bytes[l_i];
				l_i++;
			} while(true);
			return new String(decoded, 0, l_i);
		}
	}

	public static String escapeXml(String s, int escapeFlags)
	{
		int i = s.length();
		StringBuffer sb = new StringBuffer(s.length());
		for(int l_i = 0; l_i < i; l_i++)
		{
			char ic = s.charAt(l_i);
			switch(ic)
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
				if(ic >= '\200' && (1 & escapeFlags) != 0)
					sb.append((new StringBuffer()).append("&#").append((int)ic).append(";").toString());
				else
					sb.append(ic);
				break;
			}
		}

		return sb.toString();
	}

}
