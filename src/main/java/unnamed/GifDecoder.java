package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a GIF image. The platform decodes GIF itself, so the stream is buffered
 * and handed to Image.createImage; the result is a single frame.
 */
public class GifDecoder extends BaseInterpreter {

	/**
	 * Only a null stream gives STATUS_OPEN_ERROR; any exception while reading or decoding gives
	 * STATUS_FORMAT_ERROR.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private Image frame;

	public GifDecoder() {
	}

	/** Reads the whole stream; returns STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR. */
	public int read(InputStream in) {
		if (in == null) {
			return STATUS_OPEN_ERROR;
		}
		try {
			// The whole stream is held in memory, because Image.createImage needs the complete
			// byte array. The stream is not closed here.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			frame = Image.createImage(data, 0, data.length);
			return STATUS_OK;
		} catch (Exception e) {
			// A failed read drops any frame from an earlier read, so getFrameCount then returns 0.
			frame = null;
			return STATUS_FORMAT_ERROR;
		}
	}

	public int getFrameCount() {
		return frame == null ? 0 : 1;
	}

	/** The frame at the index, or null. */
	public Image getFrame(int index) {
		// Only index 0 can hold a frame. It is still null after a failed read.
		return index == 0 ? frame : null;
	}

	public Object callMethod(String name, Object[] args, ScriptContext sc) {
		int hash = name.hashCode();
		// Dispatch compares only hash codes, so any name with the same hash as "getFrame" takes
		// this branch.
		if (hash == "getFrame".hashCode()) {
			return getFrame(Interpreter.toInt(args[0]));
		} else if (hash == "getFrameCount".hashCode()) {
			return new Integer(getFrameCount());
		}
		return super.callMethod(name, args, sc);
	}
}
