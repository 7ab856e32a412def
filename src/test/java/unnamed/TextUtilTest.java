/*
 * Checks TextUtil's URL encoding and decoding, its UTF-8 byte conversion and its path normalising,
 * along with TextEscaper's Latin-1 decoding and XML escaping, by comparing fixed inputs with
 * expected strings.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextUtilTest {

	@Test
	public void urlEncodingUsesUtf8AndKeepsUrlCharacters() {
		// Each character becomes its UTF-8 bytes in %XX form: ü is %C3%BC, € takes three bytes and
		// a space is %20.
		assertEquals("Gr%C3%BC%C3%9Fe%20%E2%82%AC", TextUtil.encode("Grüße €"));
		assertEquals("%F0%9F%98%80", TextUtil.encode("\uD83D\uDE00"));
		// URL delimiters such as : / ? & = # stay as they are; only the lone % becomes %25.
		assertEquals("http://h:8080/p?a=1&b=x%25y#f", TextUtil.encode("http://h:8080/p?a=1&b=x%y#f"));
		assertEquals("MicroEmulator%20TMO/1.0", TextUtil.convert("MicroEmulator TMO/1.0"));
	}

	@Test
	public void decodeUndoesEncode() {
		String text = "Grüße € 100% \uD83D\uDE00 a+b";
		assertEquals(text, TextUtil.decode(TextUtil.encode(text)));
		// A % not followed by two hex digits is left as it is.
		assertEquals("50% off", TextUtil.decode("50% off"));
		assertEquals("{\"a\":\"b c\"}", TextUtil.decode("{\"a\":\"b%20c\"}"));
	}

	@Test
	public void bytesRoundTripAsUtf8() throws Exception {
		String text = "Grüße € \uD83D\uDE00";
		byte[] bytes = TextUtil.stringToBytes(text);
		assertArrayEquals(text.getBytes("UTF-8"), bytes);
		assertEquals(text, TextUtil.bytesToString(bytes));
	}

	@Test
	public void rootsAreNormalised() {
		assertEquals("e:/", TextUtil.normalizePath("file:///e:/"));
		assertEquals("root1/", TextUtil.normalizePath("root1"));
		assertEquals("root1/", TextUtil.normalizePath("root1/"));
	}

	@Test
	public void textEscaperDecodesLatin1AndEscapesXml() {
		assertEquals("Grüße", TextEscaper.latin1Decode("Grüße"));
		// Decoding stops at the first NUL, so "ab\0cd" gives "ab".
		assertEquals("ab", TextEscaper.latin1Decode("ab\0cd"));
		// < and > become named entities, and with the second argument 1 ü becomes the numeric
		// reference &#252;.
		assertEquals("&lt;&#252;&gt;", TextEscaper.escapeXml("<ü>", 1));
	}
}
