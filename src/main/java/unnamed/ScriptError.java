package unnamed;

/** syntax error in a script (TemplateParser / TokenManager). */
public class ScriptError extends RuntimeException {

	public ScriptError() {
		super();
	}

	public ScriptError(String message) {
		super(message);
	}

	/** "Encountered "x" at line L, column C. Was expecting one of: ..." for the token after currentToken. */
	public ScriptError(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
		// Reports the token after currentToken, which is the first one the parser could not
		// accept.
		super(message(currentToken.next, expectedTokenSequences, tokenImage));
	}

	private static String message(Token found, int[][] expectedTokenSequences, String[] tokenImage) {
		StringBuffer buffer = new StringBuffer("Encountered ");
		// Kind 0 marks end of input and is shown as tokenImage[0] instead of as quoted text.
		buffer.append(found.kind == 0 ? tokenImage[0] : "\"" + found.image + "\"");
		buffer.append(" at line ").append(found.line).append(", column ").append(found.column).append('.');
		buffer.append(expectedTokenSequences.length == 1 ? " Was expecting:" : " Was expecting one of:");
		for (int i = 0; i < expectedTokenSequences.length; i++) {
			buffer.append(i == 0 ? " " : ", ");
			for (int j = 0; j < expectedTokenSequences[i].length; j++) {
				// Each expected sequence is written as its token images joined by spaces, and
				// sequences are separated by commas.
				buffer.append(j == 0 ? "" : " ").append(tokenImage[expectedTokenSequences[i][j]]);
			}
		}
		return buffer.toString();
	}
}
