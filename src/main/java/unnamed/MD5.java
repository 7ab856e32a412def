/*
 * Computes an MD5 digest: update runs bytes through a 64-byte buffer in the context, transform
 * mixes each full block into the four state words, and digest pads a copy of the context so
 * hashing can go on afterwards. Scripts reach it through callMethod.
 */
package unnamed;

/**
 * MD5 message digest (RFC 1321) over the running state kept in MD5Context.
 * Scripts create it as "MD5" with the bytes to hash and call asHex() or Final().
 */
public final class MD5 extends BaseInterpreter {

	private static final byte[] PADDING = new byte[64];
	static {
		PADDING[0] = (byte) 0x80;
	}

	private MD5Context context = new MD5Context();

	public MD5(byte[] data) {
		update(data, 0, data.length);
	}

	public void update(byte[] data, int offset, int length) {
		update(context, data, offset, length);
	}

	private static void update(MD5Context ctx, byte[] data, int offset, int length) {
		// count is the length in bits, so >>> 3 gives bytes and & 0x3F the buffer fill; after 70
		// bytes, index is 6 and partLength 58.
		int index = (int) (ctx.count >>> 3) & 0x3F;
		ctx.count += (long) length << 3;
		int partLength = 64 - index;
		int i = 0;
		if (length >= partLength) {
			System.arraycopy(data, offset, ctx.buffer, index, partLength);
			transform(ctx, ctx.buffer, 0);
			// Once the buffer is completed, whole 64-byte blocks are hashed straight from data and
			// only the remainder is buffered.
			for (i = partLength; i + 63 < length; i += 64) {
				transform(ctx, data, offset + i);
			}
			index = 0;
		}
		System.arraycopy(data, offset + i, ctx.buffer, index, length - i);
	}

	/** The 16-byte digest of everything added so far (more data may still be added). */
	public byte[] digest() {
		// Padding works on a copy, so the running state stays usable for more updates.
		MD5Context fin = new MD5Context(context);
		byte[] bits = new byte[8];
		for (int i = 0; i < 8; i++) {
			bits[i] = (byte) (fin.count >>> (8 * i));
		}
		int index = (int) (fin.count >>> 3) & 0x3F;
		// Pads to 56 bytes mod 64 so the 8 length bytes close a block: index 0 takes 56 bytes,
		// index 60 takes 60, giving 128 in all.
		update(fin, PADDING, 0, index < 56 ? 56 - index : 120 - index);
		update(fin, bits, 0, 8);
		byte[] digest = new byte[16];
		for (int i = 0; i < 16; i++) {
			digest[i] = (byte) (fin.state[i >> 2] >>> (8 * (i & 3)));
		}
		return digest;
	}

	/** The digest as 32 lower-case hex digits. */
	public String asHex() {
		byte[] digest = digest();
		StringBuffer sb = new StringBuffer(32);
		for (int i = 0; i < digest.length; i++) {
			sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(digest[i] & 0xF, 16));
		}
		return sb.toString();
	}

	private static int rotate(int x, int n) {
		return (x << n) | (x >>> (32 - n));
	}

	private static final int[] SHIFTS = {
		7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
	};

	private static final int[] SINES = new int[64];
	static {
		for (int i = 0; i < 64; i++) {
			// Each constant is the integer part of |sin(i+1)| times 2^32, kept as its low 32 bits.
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	private static void transform(MD5Context ctx, byte[] block, int offset) {
		int[] x = new int[16];
		for (int i = 0; i < 16; i++) {
			int j = offset + 4 * i;
			x[i] = (block[j] & 0xFF) | ((block[j + 1] & 0xFF) << 8) | ((block[j + 2] & 0xFF) << 16) | ((block[j + 3] & 0xFF) << 24);
		}
		int a = ctx.state[0];
		int b = ctx.state[1];
		int c = ctx.state[2];
		int d = ctx.state[3];
		// Four rounds of 16 steps each use their own mixing function and message-word order; the
		// shift comes from the round and the step mod 4.
		for (int i = 0; i < 64; i++) {
			int f;
			int g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (b & d) | (c & ~d);
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			int t = d;
			d = c;
			c = b;
			b = b + rotate(a + f + SINES[i] + x[g], SHIFTS[(i >> 4) * 4 + (i & 3)]);
			a = t;
		}
		ctx.state[0] += a;
		ctx.state[1] += b;
		ctx.state[2] += c;
		ctx.state[3] += d;
	}

	public Object callMethod(String name, Object[] args, ScriptContext sc) {
		int hash = name.hashCode();
		// "Final" returns the raw 16 bytes, "Update" appends a byte array, and other names go to
		// the superclass.
		if (hash == "asHex".hashCode() || hash == "toString".hashCode()) {
			return asHex();
		} else if (hash == "Final".hashCode()) {
			return digest();
		} else if (hash == "Update".hashCode()) {
			byte[] data = (byte[]) args[0];
			update(data, 0, data.length);
			return null;
		}
		return super.callMethod(name, args, sc);
	}
}
