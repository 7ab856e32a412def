/*
 * Writes a baseline JPEG in one pass. The constructor builds the Huffman code tables, and encode
 * writes the marker segments, then the entropy-coded scan, then end-of-image. Image size,
 * component layout and sample planes come from info, while the quantisation tables and the
 * matching DCT multipliers come from quant. The scan walks 8x8 blocks in row order and takes one
 * block of each component per position; each block is transformed, quantised and Huffman-coded
 * through writeBits, which carries a bit buffer across calls.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JPEG (JFIF) encoder: the colour planes come from JpegEncoder, the
 * quantisation tables from QuantTables; forward DCT, quantisation and the
 * standard Huffman tables of the JPEG specification (Annex K).
 */
final class Bundle
{
	/** Natural (row-major) index of each zig-zag position. */
	private static final int ZIGZAG[] = {
		0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
		12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
	};

	/**
	 * Counts of codes of each length from 1 to 16. Both DC lists sum to 12, one code for each
	 * category 0 to 11 in DC_VALUES.
	 */
	private static final int DC_LUMA_BITS[] = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	private static final int DC_CHROMA_BITS[] = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
	private static final int DC_VALUES[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

	/**
	 * The counts sum to 162, the length of AC_LUMA_VALUES; each value byte packs run << 4 | size.
	 */
	private static final int AC_LUMA_BITS[] = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };
	private static final int AC_LUMA_VALUES[] = {
		0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
		0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
		0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
		0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
		0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
		0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
		0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
		0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
		0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
		0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa
	};

	/**
	 * These counts also sum to 162, matching AC_CHROMA_VALUES.
	 */
	private static final int AC_CHROMA_BITS[] = { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };
	private static final int AC_CHROMA_VALUES[] = {
		0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
		0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
		0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
		0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
		0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
		0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
		0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
		0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
		0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
		0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
		0xf9, 0xfa
	};

	/**
	 * Supplies the dimensions, component ids, sampling factors, table ids, block counts and sample
	 * planes used by both the headers and the scan.
	 */
	private JpegEncoder info;
	/**
	 * quantTables hold 64 entries in natural order for the DQT segment; dctTables hold per-table
	 * factors that are multiplied into the DCT output.
	 */
	private QuantTables quant;
	private OutputStream out;

	/** [table 0 = luma, 1 = chroma][symbol] code and code length */
	private int dcCodes[][] = new int[2][];
	private int dcSizes[][] = new int[2][];
	private int acCodes[][] = new int[2][];
	private int acSizes[][] = new int[2][];

	/**
	 * Pending bits, right-aligned; after each writeBits call fewer than 8 remain, and bitCount
	 * says how many.
	 */
	private int bitBuffer;
	private int bitCount;

	public Bundle(Image image, int quality, OutputStream out)
	{
		this.out = out;
		this.info = new JpegEncoder(this, image);
		this.quant = new QuantTables(this, quality);
		// Table 0 serves luma and table 1 serves chroma, matching the ids written in the DHT
		// segment.
		buildCodes(0, DC_LUMA_BITS, DC_VALUES, AC_LUMA_BITS, AC_LUMA_VALUES);
		buildCodes(1, DC_CHROMA_BITS, DC_VALUES, AC_CHROMA_BITS, AC_CHROMA_VALUES);
	}

	/** Writes the whole JPEG file to the output stream. */
	public void encode() throws IOException
	{
		writeHeaders();
		writeScan();
		writeMarker(0xD9); // EOI
		// The stream is flushed, not closed, so it stays with the caller.
		out.flush();
	}

	// ------------------------------------------------------------------
	// Headers
	// ------------------------------------------------------------------

	private void writeHeaders() throws IOException
	{
		writeMarker(0xD8); // SOI

		// APP0: JFIF 1.01, no units, 1:1 aspect, no thumbnail
		writeMarker(0xE0);
		writeShort(16);
		// Fourteen bytes follow the two-byte length, which is why the length is 16.
		out.write(new byte[] { 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });

		// COM
		byte comment[] = info.creator.getBytes();
		writeMarker(0xFE);
		writeShort(comment.length + 2);
		out.write(comment);

		// DQT: both tables, in zig-zag order
		writeMarker(0xDB);
		// Each table is one id byte (8-bit precision, id t) plus 64 entries, so the length is 2 +
		// 2*65 = 132.
		writeShort(2 + 2 * 65);
		for (int t = 0; t < 2; t++)
		{
			int table[] = (int[]) quant.quantTables[t];
			out.write(t);
			for (int k = 0; k < 64; k++)
				out.write(table[ZIGZAG[k]]);
		}

		// SOF0: baseline
		writeMarker(0xC0);
		// With three components the length is 8 + 9 = 17.
		writeShort(8 + 3 * info.componentCount);
		out.write(info.precision);
		writeShort(info.height);
		writeShort(info.width);
		out.write(info.componentCount);
		for (int c = 0; c < info.componentCount; c++)
		{
			out.write(info.componentIds[c]);
			out.write((info.horizontalFactors[c] << 4) | info.verticalFactors[c]);
			out.write(info.quantIds[c]);
		}

		// DHT: DC 0, AC 0, DC 1, AC 1
		writeMarker(0xC4);
		// Each table is a class/id byte plus 16 counts (17 bytes) followed by its values: 2 + 68 +
		// 24 + 162 + 162 = 418.
		writeShort(2 + 4 * 17 + 2 * DC_VALUES.length + AC_LUMA_VALUES.length + AC_CHROMA_VALUES.length);
		writeTable(0x00, DC_LUMA_BITS, DC_VALUES);
		writeTable(0x10, AC_LUMA_BITS, AC_LUMA_VALUES);
		writeTable(0x01, DC_CHROMA_BITS, DC_VALUES);
		writeTable(0x11, AC_CHROMA_BITS, AC_CHROMA_VALUES);

		// SOS
		writeMarker(0xDA);
		// With three components the length is 6 + 6 = 12.
		writeShort(6 + 2 * info.componentCount);
		out.write(info.componentCount);
		for (int c = 0; c < info.componentCount; c++)
		{
			out.write(info.componentIds[c]);
			out.write((info.dcTableIds[c] << 4) | info.acTableIds[c]);
		}
		out.write(info.spectralStart);
		out.write(info.spectralEnd);
		out.write((info.successiveHigh << 4) | info.successiveLow);
	}

	private void writeTable(int classAndId, int bits[], int values[]) throws IOException
	{
		out.write(classAndId);
		for (int i = 0; i < 16; i++)
			out.write(bits[i]);
		for (int i = 0; i < values.length; i++)
			out.write(values[i]);
	}

	private void writeMarker(int marker) throws IOException
	{
		out.write(0xFF);
		out.write(marker);
	}

	private void writeShort(int value) throws IOException
	{
		// Big-endian: 418 is written as 0x01 then 0xA2.
		out.write((value >> 8) & 0xFF);
		out.write(value & 0xFF);
	}

	// ------------------------------------------------------------------
	// Entropy-coded data
	// ------------------------------------------------------------------

	private void writeScan() throws IOException
	{
		float block[] = new float[64];
		int coefficients[] = new int[64];
		// Each component keeps its own DC predictor, and every predictor starts at 0.
		int lastDc[] = new int[info.componentCount];
		// The block counts come from component 0, and every component adds one block at each
		// position, so all planes are read at the same block coordinates.
		for (int by = 0; by < info.blocksY[0]; by++)
		{
			for (int bx = 0; bx < info.blocksX[0]; bx++)
			{
				for (int c = 0; c < info.componentCount; c++)
				{
					float plane[][] = (float[][]) info.planes[c];
					// take the 8x8 block; past the image edge the last row/column is repeated
					for (int y = 0; y < 8; y++)
					{
						// Coordinates past the edge clamp to the last pixel: width 20, block
						// column 2 and x 4 give min(20, 19) = 19. Subtracting 128 centres 8-bit
						// samples on zero before the DCT.
						int py = Math.min(by * 8 + y, info.height - 1);
						for (int x = 0; x < 8; x++)
							block[y * 8 + x] = plane[py][Math.min(bx * 8 + x, info.width - 1)] - 128F;
					}
					forwardDct(block);
					// The table is chosen by the component's quantisation id, and its entries are
					// multiplied in, not divided.
					double divisors[] = (double[]) quant.dctTables[info.quantIds[c]];
					// floor(v + 0.5) rounds halves up: 2.5 gives 3 and -2.5 gives -2.
					for (int i = 0; i < 64; i++)
						coefficients[i] = (int) Math.floor(block[i] * divisors[i] + 0.5D);
					// Each block's DC becomes the predictor for that component's next block.
					lastDc[c] = encodeBlock(coefficients, lastDc[c], info.dcTableIds[c], info.acTableIds[c]);
				}
			}
		}
		// pad the last byte with 1 bits
		if (bitCount > 0)
			writeBits(0xFF, 8 - bitCount);
	}

	/** Huffman-codes one quantised block; returns its DC value. */
	private int encodeBlock(int coefficients[], int lastDc, int dcTable, int acTable) throws IOException
	{
		// DC is coded as the difference from the previous block: its size category first, then the
		// extra bits.
		int diff = coefficients[0] - lastDc;
		int size = bitLength(diff);
		writeBits(dcCodes[dcTable][size], dcSizes[dcTable][size]);
		// Negative values send the low bits of value - 1. A diff of -3 has size 2, and -4 ends in
		// binary 00, so 00 is sent; +3 is sent as 11.
		if (size > 0)
			writeBits(diff < 0 ? diff - 1 : diff, size);

		int run = 0;
		for (int k = 1; k < 64; k++)
		{
			int value = coefficients[ZIGZAG[k]];
			if (value == 0)
			{
				run++;
				continue;
			}
			// A run over 15 zeros needs one ZRL per 16 zeros before the coefficient: a run of 20
			// sends one ZRL and leaves a run of 4.
			while (run > 15)
			{
				writeBits(acCodes[acTable][0xF0], acSizes[acTable][0xF0]); // ZRL
				run -= 16;
			}
			size = bitLength(value);
			// The symbol packs run and size: a run of 2 before the value 5 (size 3) gives 0x23.
			int symbol = (run << 4) | size;
			writeBits(acCodes[acTable][symbol], acSizes[acTable][symbol]);
			writeBits(value < 0 ? value - 1 : value, size);
			run = 0;
		}
		// EOB is sent only for trailing zeros; if coefficient 63 is non-zero, the block ends
		// without one.
		if (run > 0)
			writeBits(acCodes[acTable][0x00], acSizes[acTable][0x00]); // EOB
		return coefficients[0];
	}

	/**
	 * The size category is the bit count of the magnitude: 0 gives 0, 5 gives 3 and -8 gives 4.
	 */
	private static int bitLength(int value)
	{
		if (value < 0)
			value = -value;
		int size = 0;
		while (value != 0)
		{
			size++;
			value >>= 1;
		}
		return size;
	}

	/** Appends the low 'size' bits of code; 0xFF bytes are followed by a 0x00. */
	private void writeBits(int code, int size) throws IOException
	{
		// Fewer than 8 bits are left over and no code here is longer than 16 bits, so the buffer
		// stays within 24 bits.
		bitBuffer = (bitBuffer << size) | (code & ((1 << size) - 1));
		bitCount += size;
		while (bitCount >= 8)
		{
			// Takes the highest complete byte of the pending bits.
			int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
			out.write(b);
			if (b == 0xFF)
				out.write(0);
			bitCount -= 8;
		}
		// Drops the bits already written and keeps only the bitCount still pending.
		bitBuffer &= (1 << bitCount) - 1;
	}

	private void buildCodes(int table, int dcBits[], int dcValues[], int acBits[], int acValues[])
	{
		// DC symbols are categories 0 to 11, while AC symbols are whole bytes and need 256 slots;
		// slots without a code keep length 0.
		dcCodes[table] = new int[12];
		dcSizes[table] = new int[12];
		acCodes[table] = new int[256];
		acSizes[table] = new int[256];
		assignCodes(dcBits, dcValues, dcCodes[table], dcSizes[table]);
		assignCodes(acBits, acValues, acCodes[table], acSizes[table]);
	}

	/** Canonical Huffman codes from the code-length counts (JPEG Annex C). */
	private static void assignCodes(int bits[], int values[], int codes[], int sizes[])
	{
		// For DC_LUMA_BITS there are no 1-bit codes. Category 0 gets 00, categories 1 to 5 get 010
		// to 110, and category 6 gets 1110. Each new length starts from the next free code
		// doubled.
		int code = 0;
		int k = 0;
		for (int length = 1; length <= 16; length++)
		{
			for (int i = 0; i < bits[length - 1]; i++)
			{
				codes[values[k]] = code;
				sizes[values[k]] = length;
				code++;
				k++;
			}
			code <<= 1;
		}
	}

	/**
	 * Floating-point AAN forward DCT of an 8x8 block (in place). The outputs are
	 * scaled by 8 and the AAN factors, which QuantTables' divisors take out.
	 */
	private static void forwardDct(float d[])
	{
		for (int pass = 0; pass < 2; pass++)
		{
			// pass 0 works on rows, pass 1 on columns
			int step = pass == 0 ? 1 : 8;
			// In pass 0 a row's samples are adjacent and rows start 8 apart; in pass 1 a column's
			// samples are 8 apart and columns start 1 apart.
			int next = pass == 0 ? 8 : 1;
			for (int line = 0; line < 8; line++)
			{
				int p = line * next;
				// Butterflies on mirrored samples: the sums feed the even outputs 0, 2, 4 and 6,
				// and the differences feed the odd outputs 1, 3, 5 and 7.
				float tmp0 = d[p] + d[p + 7 * step];
				float tmp7 = d[p] - d[p + 7 * step];
				float tmp1 = d[p + step] + d[p + 6 * step];
				float tmp6 = d[p + step] - d[p + 6 * step];
				float tmp2 = d[p + 2 * step] + d[p + 5 * step];
				float tmp5 = d[p + 2 * step] - d[p + 5 * step];
				float tmp3 = d[p + 3 * step] + d[p + 4 * step];
				float tmp4 = d[p + 3 * step] - d[p + 4 * step];

				float tmp10 = tmp0 + tmp3;
				float tmp13 = tmp0 - tmp3;
				float tmp11 = tmp1 + tmp2;
				float tmp12 = tmp1 - tmp2;
				d[p] = tmp10 + tmp11;
				d[p + 4 * step] = tmp10 - tmp11;
				float z1 = (tmp12 + tmp13) * 0.707106781F;
				d[p + 2 * step] = tmp13 + z1;
				d[p + 6 * step] = tmp13 - z1;

				// The odd part shares z5 between two rotations to save multiplications, and writes
				// its results in place over inputs that have already been read.
				tmp10 = tmp4 + tmp5;
				tmp11 = tmp5 + tmp6;
				tmp12 = tmp6 + tmp7;
				float z5 = (tmp10 - tmp12) * 0.382683433F;
				float z2 = 0.541196100F * tmp10 + z5;
				float z4 = 1.306562965F * tmp12 + z5;
				float z3 = tmp11 * 0.707106781F;
				float z11 = tmp7 + z3;
				float z13 = tmp7 - z3;
				d[p + 5 * step] = z13 + z2;
				d[p + 3 * step] = z13 - z2;
				d[p + step] = z11 + z4;
				d[p + 7 * step] = z11 - z4;
			}
		}
	}
}
