/*
 * Checks MD5 against two well-known digests and against the JDK's MessageDigest for every seventh
 * input length from 0 to 294 bytes. It then checks that taking a digest partway through leaves the
 * running state intact.
 */
package unnamed;

import static org.junit.Assert.*;

import java.security.MessageDigest;

import org.junit.Test;

public class MD5Test {

	@Test
	public void knownDigests() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5("abc".getBytes("US-ASCII")).asHex());
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", new MD5(new byte[0]).asHex());
	}

	@Test
	public void matchesTheJdkForAllLengthsAndIncrementalUpdates() throws Exception {
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37 + 11);
		}
		for (int len = 0; len <= data.length; len += 7) {
			byte[] part = java.util.Arrays.copyOf(data, len);
			assertArrayEquals("length " + len, MessageDigest.getInstance("MD5").digest(part), new MD5(part).digest());
		}
		MD5 md5 = new MD5(java.util.Arrays.copyOf(data, 100));
		md5.digest(); // must not disturb the running state
		// The constructor took the first 100 bytes and this update adds the remaining 200. The
		// digest must therefore equal the JDK digest of all 300 bytes.
		md5.update(data, 100, 200);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), md5.digest());
	}
}
