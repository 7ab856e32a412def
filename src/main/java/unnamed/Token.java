package unnamed;

/** a token read by TokenManager. */
final class Token {

	int kind;
	int line;
	int column;
	String image;
	/**
	 * The following token. ScriptError reports currentToken.next.
	 */
	Token next;
}
