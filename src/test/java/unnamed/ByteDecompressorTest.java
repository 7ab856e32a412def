/*
 * Checks that ByteDecompressor.decompress accepts both zlib-wrapped and raw DEFLATE input, and
 * that it throws IOException when the compressed bytes are cut to half.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.zip.Deflater;

import org.junit.Test;

public class ByteDecompressorTest {

	private static byte[] deflate(byte[] data, boolean raw) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, raw);
		deflater.setInput(data);
		deflater.finish();
		byte[] buffer = new byte[data.length + 64];
		int n = deflater.deflate(buffer);
		deflater.end();
		return java.util.Arrays.copyOf(buffer, n);
	}

	@Test
	public void inflatesZlibAndRawDeflate() throws Exception {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			// A period-97 pattern XORed with a value that changes every 300 bytes, so the data
			// compresses but is not constant.
			data[i] = (byte) ((i % 97) ^ (i / 300));
		}
		assertArrayEquals(data, ByteDecompressor.decompress(deflate(data, false)));
		assertArrayEquals(data, ByteDecompressor.decompress(deflate(data, true)));
	}

	@Test(expected = IOException.class)
	public void brokenDataThrows() throws Exception {
		byte[] packed = deflate(new byte[5000], false);
		ByteDecompressor.decompress(java.util.Arrays.copyOf(packed, packed.length / 2));
	}
}
