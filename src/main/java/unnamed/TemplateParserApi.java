/*
 * Names each token kind for error messages: the kind number TokenManager gives a token is its
 * index here, and ScriptError prints these images for the found and expected tokens.
 */
package unnamed;

/** token kinds of the script language, by number; see TokenManager. */
interface TemplateParserApi {

	String[] tokenImage = {
		"<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "<SINGLE_LINE_COMMENT>", "<MULTI_LINE_COMMENT>",
		"<INTEGER_LITERAL>", "<STRING_LITERAL>", "<CHARACTER_LITERAL>",
		"\"while\"", "\"if\"", "\"else\"", "\"return\"", "\"switch\"", "\"for\"", "\"each\"", "\"in\"",
		"\"to\"", "\"step\"", "\"case\"", "\"default\"",
		"\"!\"", "\"&&\"", "\"||\"", "\"!=\"", "\"(\"", "\")\"", "\"{\"", "\"}\"", "\"[\"", "\"]\"",
		"\";\"", "\",\"", "\".\"", "\":\"", "\"=\"", "\">\"", "\"gt\"", "\">=\"", "\"ge\"",
		"\"<\"", "\"lt\"", "\"<=\"", "\"le\"", "\"&\"", "\"+\"", "\"-\"", "\"*\"", "\"/\"", "\"%\"",
		"<IDENTIFIER>", "<LETTER>", "<DIGIT>", "\"~\""
	};
}
