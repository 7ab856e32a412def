package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the packed widget archives (.wnw): zlib (RFC 1950) or raw DEFLATE (RFC 1951).
 */
public final class ByteDecompressor {

	public static byte[] decompress(byte[] data) throws IOException {
		// a zlib stream starts with CMF 0x?8 and a header that is a multiple of 31
		boolean zlib = data.length > 1 && (data[0] & 0x0F) == 8
				&& (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) % 31 == 0;
		// nowrap is true when the header test fails, so the data is read as raw DEFLATE.
		Inflater inflater = new Inflater(!zlib);
		inflater.setInput(data);
		// Starting capacity is only a guess; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// Empty input gets here at once. No output while input or a dictionary is needed
				// means the data ended early; otherwise the loop would never end.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("ByteDecompressor: truncated data");
				}
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException("ByteDecompressor: " + e.getMessage());
		} finally {
			// Frees the inflater's native memory on every path, including errors.
			inflater.end();
		}
		return out.toByteArray();
	}
}
