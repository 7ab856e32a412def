package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Text helpers: UTF-8 bytes and URL encoding.
 */
public final class TextUtil {

	/** Characters that encode() leaves as they are (those of a URL). */
	private static final String URL_CHARS = "-_.!~*'();/?:@&=+$,#";

	/**
	 * Upper-case digits for %XX.
	 */
	private static final String HEX = "0123456789ABCDEF";

	/** UTF-8 bytes to text. */
	public static String bytesToString(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding when UTF-8 is unsupported.
			return new String(bytes);
		}
	}

	/** Text to UTF-8 bytes. */
	public static byte[] stringToBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * URL-encodes text: every character that cannot stand in a URL (space, '%',
	 * quotes, non-ASCII ...) becomes %XX of its UTF-8 bytes. The characters of a
	 * URL (":/?&=" ...) are kept, so a whole URL can be passed.
	 */
	public static String encode(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only ASCII letters, digits and URL_CHARS pass through. '%' is not among them, so it
			// becomes %25.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || URL_CHARS.indexOf(c) != -1) {
				sb.append(c);
			} else {
				// A surrogate pair is encoded as one character. For example, U+1F600 gives
				// %F0%9F%98%80.
				int n = (Character.isHighSurrogate(c) && i + 1 < s.length()) ? 2 : 1;
				byte[] b = stringToBytes(s.substring(i, i + n));
				// Skips the low surrogate that was just encoded.
				i += n - 1;
				for (int j = 0; j < b.length; j++) {
					sb.append('%').append(HEX.charAt((b[j] >> 4) & 0xF)).append(HEX.charAt(b[j] & 0xF));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Undoes encode(): every %XX becomes the byte XX, and the bytes are read as UTF-8.
	 * A '%' that is not followed by two hex digits stays as it is.
	 */
	public static String decode(String s) {
		// Without a '%' there is nothing to decode, so the text is returned unchanged.
		if (s.indexOf('%') == -1) {
			return s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Both digits must exist, so "%4" at the end stays as text.
			int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (c == '%' && hi >= 0 && lo >= 0) {
				out.write((hi << 4) | lo);
				i += 2;
			} else {
				// Other characters are turned into UTF-8 bytes so they can mix with the decoded
				// bytes.
				byte[] b = stringToBytes(String.valueOf(c));
				out.write(b, 0, b.length);
			}
		}
		return bytesToString(out.toByteArray());
	}

	/** The script's "stringToURL": the URL-encoded form of the text. */
	public static String convert(String s) {
		return encode(s);
	}

	/**
	 * A file system root in the form FileSystemRegistry.listRoots() gives it
	 * ("e:/"): without "file:///" and with a trailing '/'.
	 */
	public static String normalizePath(String root) {
		if (root.startsWith("file:///")) {
			root = root.substring(8);
		}
		if (!root.endsWith("/")) {
			root = root + "/";
		}
		return root;
	}
}
