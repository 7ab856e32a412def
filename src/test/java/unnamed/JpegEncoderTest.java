/*
 * Builds a 37 by 21 RGB image, encodes it with Bundle at qualities 90 and 30, and decodes the
 * bytes with ImageIO. It then checks the JPEG start and end markers, the size, and the mean
 * per-channel error against the source. MidpTestSupport.init runs once before the tests so that
 * Image can be created.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class JpegEncoderTest {

	@BeforeClass
	public static void setUp() throws Exception {
		MidpTestSupport.init();
	}

	private static int rgb(int x, int y) {
		// smooth colour gradient with a solid block in the middle
		if (x > 10 && x < 25 && y > 5 && y < 15) {
			return 0x2040E0;
		}
		// The largest values are x*6 = 216 and y*10 = 200, so each channel stays below 256.
		return ((x * 6) << 16) | ((y * 10) << 8) | 0x80;
	}

	@Test
	public void encodedJpegDecodesToTheSameImage() throws Exception {
		int w = 37, h = 21; // not multiples of 8
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = rgb(x, y);
			}
		}
		Image image = Image.createRGBImage(pixels, w, h, false);

		for (int quality : new int[] { 90, 30 }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new Bundle(image, quality, out).encode();
			byte[] jpeg = out.toByteArray();
			// A JPEG stream starts with FF D8 and ends with FF D9.
			assertEquals(0xFF, jpeg[0] & 0xFF);
			assertEquals(0xD8, jpeg[1] & 0xFF);
			assertEquals(0xD9, jpeg[jpeg.length - 1] & 0xFF);

			BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg));
			assertNotNull("ImageIO could not read the JPEG", back);
			assertEquals(w, back.getWidth());
			assertEquals(h, back.getHeight());
			long error = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int a = rgb(x, y), b = back.getRGB(x, y);
					// Shifts 0, 8 and 16 compare the blue, green and red channels in turn.
					for (int shift = 0; shift <= 16; shift += 8) {
						error += Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF));
					}
				}
			}
			double mean = error / (3.0 * w * h);
			// The mean error per channel must stay below 4 at quality 90 and below 10 at quality
			// 30.
			assertTrue("quality " + quality + ": mean error " + mean, mean < (quality > 50 ? 4 : 10));
		}
	}
}
