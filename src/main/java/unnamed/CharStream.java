package unnamed;

import java.io.IOException;
import java.io.Reader;

/** character input of the script lexer; keeps the line and column of the last character read. */
final class CharStream {

	private Reader reader;
	private int line;
	private int column;
	private int previous = -1;
	/**
	 * -2 means nothing is buffered, because -1 already means end of input.
	 */
	private int ahead = -2;

	CharStream(Reader reader, int startLine, int startColumn) {
		this.reader = reader;
		this.line = startLine;
		// One less because read increments before returning, so the first character gets
		// startColumn.
		this.column = startColumn - 1;
	}

	/** the next character, or -1 at the end of the input. */
	final int read() {
		int c = peek();
		ahead = -2;
		if (c != -1) {
			// The line advances on the character after a break, so "\r\n" counts once and the
			// break character keeps its own line.
			if (previous == '\n' || (previous == '\r' && c != '\n')) {
				line++;
				column = 0;
			}
			column++;
			previous = c;
		}
		return c;
	}

	/** the next character without reading it, or -1 at the end of the input. */
	final int peek() {
		if (ahead == -2) {
			try {
				ahead = reader.read();
			}
			catch (IOException e) {
				// The IOException becomes an unchecked ScriptError.
				throw new ScriptError(e.toString());
			}
		}
		return ahead;
	}

	final int getLine() {
		return line;
	}

	final int getColumn() {
		return column;
	}
}
