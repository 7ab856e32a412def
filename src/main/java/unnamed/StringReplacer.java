package unnamed;

final class StringReplacer
{
	public static String fillTemplate(String text, String arg1, String arg2)
	{
		// $2 goes before $1, so a $1 inside arg2 becomes arg1; the three-argument form replaces $3
		// first for the same reason.
		text = replaceAll(text, "$2", arg2);
		text = replaceAll(text, "$1", arg1);
		return text;
	}

	public static String fillTemplateWithThird(String text, String arg1, String arg2, String arg3)
	{
		text = replaceAll(text, "$3", arg3);
		return fillTemplate(text, arg1, arg2);
	}

	/**
		Replaces all occurrences of a substring with another substring in the given string.
		@param text Text in which replacements are to be made
		@param match Substring that is to be replaced
		@param substitute Substring replacing the one given in <b>match</b>
		@return a modified version of the String passed in <b>text</b> with <b>match</b> replaced to <b>substitute</b>
	*/
	public static String replaceAll(String text, String match, String substitute)
	{
		// match must be non-empty: with an empty match pos never advances and the loop never ends.
		int i = text.indexOf(match);
		if (i < 0) return text; /* Nothing to replace here if no match */

		int pos = 0;
		StringBuffer output = new StringBuffer(text.length());
		while (i >= 0)
		{
			output.append(text.substring(pos, i));
			output.append(substitute);
			// Scanning resumes after the replaced text, so matches never overlap. E.g. "aaa" with
			// "aa" to "b" gives "ba".
			pos = i + match.length();
			i = text.indexOf(match, pos);
		}
		if (pos < text.length()) output.append(text.substring(pos));

		return output.toString();
	}
}
