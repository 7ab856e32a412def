/*
 * Serves a string as a Reader in chunks, keeping the next position to copy from.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader over a String (CLDC has no StringReader); script name "StringReader".
 */
public final class Resource extends Reader
{
	private String text;
	private int position = 0;

	public Resource(String text)
	{
		this.text = text;
	}

	public final int read(char[] buffer, int offset, int length) throws IOException
	{
		if (this.text == null) throw new IOException("closed");
		int left = this.text.length() - this.position;
		// Returns -1 once all text is read; each read copies at most what is left.
		if (left <= 0) return -1;
		if (length > left) length = left;
		this.text.getChars(this.position, this.position + length, buffer, offset);
		this.position += length;
		return length;
	}

	public final void close()
	{
		// Dropping the text makes later reads throw IOException.
		this.text = null;
	}
}
