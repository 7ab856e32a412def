/*
 * Turns script text into tokens one at a time: getNextToken skips blanks and comments, records
 * where the token starts, then reads a number, quoted literal, identifier or keyword, or operator,
 * and sets its kind and image. Keywords come from a static table; characters that start no token
 * raise a ScriptError.
 */
package unnamed;

import java.util.Hashtable;

/** lexer of the script language; token kinds as listed in TemplateParserApi.tokenImage. */
final class TokenManager {

	private static final Hashtable keywords = new Hashtable();

	static {
		String[] words = { "while", "if", "else", "return", "switch", "for", "each", "in", "to", "step", "case", "default" };
		for (int i = 0; i < words.length; i++) {
			// Word keywords take kinds 10 to 21 in list order; the word operators below share
			// kinds with their symbols, so "and" gets the kind of "&&".
			keywords.put(words[i], new Integer(10 + i));
		}
		keywords.put("not", new Integer(22));
		keywords.put("and", new Integer(23));
		keywords.put("or", new Integer(24));
		keywords.put("gt", new Integer(38));
		keywords.put("ge", new Integer(40));
		keywords.put("lt", new Integer(42));
		keywords.put("le", new Integer(44));
	}

	private CharStream input;

	TokenManager(CharStream input) {
		this.input = input;
	}

	final Token getNextToken() {
		int c = input.read();
		// skip white space and comments
		while (true) {
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
				c = input.read();
			}
			else if (c == '/' && input.peek() == '/') {
				while (c != -1 && c != '\n' && c != '\r') {
					c = input.read();
				}
			}
			else if (c == '/' && input.peek() == '*') {
				input.read();
				c = input.read();
				// An unclosed block comment simply runs to the end of input.
				while (c != -1 && !(c == '*' && input.peek() == '/')) {
					c = input.read();
				}
				input.read();
				c = input.read();
			}
			else {
				break;
			}
		}

		Token token = new Token();
		// The position is taken after skipping, at the token's first character.
		token.line = input.getLine();
		token.column = input.getColumn();
		StringBuffer image = new StringBuffer();

		if (c == -1) {
			token.kind = 0;
		}
		else if (c >= '0' && c <= '9') {
			image.append((char)c);
			// Digits only: no sign, point or exponent.
			while (input.peek() >= '0' && input.peek() <= '9') {
				image.append((char)input.read());
			}
			token.kind = 7;
		}
		else if (c == '"' || c == '\'') {
			image.append((char)c);
			int d;
			do {
				d = input.read();
				if (d == -1) {
					throw lexicalError(token, c);
				}
				image.append((char)d);
				// A backslash keeps the next character in the image, so an escaped quote does not
				// end the literal; input ending first raises a lexical error.
				if (d == '\\' && input.peek() != -1) {
					image.append((char)input.read());
				}
			} while (d != c);
			token.kind = c == '"' ? 8 : 9;
		}
		else if (c == '@' || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
			image.append((char)c);
			// '@' may only start an identifier; the following characters are letters, digits or
			// '_'.
			for (int d = input.peek(); d == '_' || (d >= 'A' && d <= 'Z') || (d >= 'a' && d <= 'z') || (d >= '0' && d <= '9'); d = input.peek()) {
				image.append((char)input.read());
			}
			Integer keyword = (Integer)keywords.get(image.toString());
			// Lookup is case-sensitive, so "While" becomes an identifier (51).
			token.kind = keyword != null ? keyword.intValue() : 51;
		}
		else {
			image.append((char)c);
			int d = input.peek();
			// Kinds are chosen by peeking at the next character; '>' followed by '=' gives 39,
			// alone 37.
			switch (c) {
				case '!': token.kind = d == '=' ? 25 : 22; break;
				case '&': token.kind = d == '&' ? 23 : 45; break;
				// A lone '|' gets no kind and is rejected below.
				case '|': token.kind = d == '|' ? 24 : -1; break;
				case '(': token.kind = 26; break;
				case ')': token.kind = 27; break;
				case '{': token.kind = 28; break;
				case '}': token.kind = 29; break;
				case '[': token.kind = 30; break;
				case ']': token.kind = 31; break;
				case ';': token.kind = 32; break;
				case ',': token.kind = 33; break;
				case '.': token.kind = 34; break;
				case ':': token.kind = 35; break;
				case '=': token.kind = 36; break;
				case '>': token.kind = d == '=' ? 39 : 37; break;
				case '<': token.kind = d == '=' ? 43 : 41; break;
				case '+': token.kind = 46; break;
				case '-': token.kind = 47; break;
				case '*': token.kind = 48; break;
				case '/': token.kind = 49; break;
				case '%': token.kind = 50; break;
				case '~': token.kind = 54; break;
				default: token.kind = -1; break;
			}
			if (token.kind == -1) {
				throw lexicalError(token, c);
			}
			// Only the two-character operators consume the peeked character.
			if (token.kind == 23 || token.kind == 24 || token.kind == 25 || token.kind == 39 || token.kind == 43) {
				image.append((char)input.read());
			}
		}
		token.image = image.toString();
		return token;
	}

	private static ScriptError lexicalError(Token token, int c) {
		return new ScriptError("Lexical error at line " + token.line + ", column " + token.column + ".  Encountered: "
				+ (c == -1 ? "<EOF>" : "\"" + (char)c + "\" (" + c + ")"));
	}
}
