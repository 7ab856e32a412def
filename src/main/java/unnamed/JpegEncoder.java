/*
 * Prepares an Image for JPEG encoding: it reads the ARGB pixels, converts them to Y, Cb and Cr
 * planes padded to whole 8x8 blocks, and records block counts and coding parameters for each
 * component. All three components use sampling factor 1, so chroma is not subsampled. Luma uses
 * tables 0 and both chroma components use table 1. The spectral range 0 to 63 with zero successive
 * approximation describes baseline sequential coding.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class JpegEncoder
{
	private Image image;
	public int width;
	public int height;
	public int blocksX[];
	public int blocksY[];
	public int precision;
	public int componentCount;
	public Object planes[];
	public int componentIds[];
	public int horizontalFactors[];
	public int verticalFactors[];
	public int dcTableIds[];
	public int acTableIds[];
	public int quantIds[];
	private boolean clippedX[];
	private boolean clippedY[];
	public int spectralStart;
	public int spectralEnd;
	public int successiveLow;
	public int successiveHigh;
	private int paddedWidths[];
	private int paddedHeights[];
	private int maxHFactor;
	private int maxVFactor;
	String creator;


	public JpegEncoder(Bundle bundle, Image img)
	{
		precision = 8;
		componentCount = 3;
		componentIds = (new int[] {
				1, 2, 3
		});
		horizontalFactors = (new int[] {
				1, 1, 1
		});
		verticalFactors = (new int[] {
				1, 1, 1
		});
		dcTableIds = (new int[] {
				0, 1, 1
		});
		acTableIds = (new int[] {
				0, 1, 1
		});
		quantIds = (new int[] {
				0, 1, 1
		});
		// Set for components whose padded size exceeds the image size.
		clippedX = (new boolean[3]);
		clippedY = (new boolean[3]);
		spectralStart = 0;
		spectralEnd = 63;
		successiveLow = 0;
		successiveHigh = 0;
		planes = (new Object[componentCount]);
		paddedWidths = (new int[componentCount]);
		paddedHeights = (new int[componentCount]);
		blocksX = (new int[componentCount]);
		blocksY = (new int[componentCount]);
		image = img;
		width = img.getWidth();
		height = img.getHeight();
		creator = "JPEG J2ME Encoder (C)2004, Jane Doe.";
		computePlanes();
	}

	private void computePlanes()
	{
		int pixels[] = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		maxHFactor = 1;
		maxVFactor = 1;
		for(int i = 0; i < componentCount; i++)
		{
			maxHFactor = Math.max(maxHFactor, horizontalFactors[i]);
			maxVFactor = Math.max(maxVFactor, verticalFactors[i]);
		}

		for(int i = 0; i < componentCount; i++)
		{
			// Rounds up to a multiple of 8, then scales by the sampling factor. Example: width 20
			// pads to 24, which differs from 20, so clippedX is set and blocksX is 3.
			paddedWidths[i] = width % 8 == 0 ? width : (int)Math.ceil((double)width / 8D) << 3;
			paddedWidths[i] = paddedWidths[i] / maxHFactor * horizontalFactors[i];
			if(paddedWidths[i] != width / maxHFactor * horizontalFactors[i])
				clippedX[i] = true;
			blocksX[i] = (int)Math.ceil((double)paddedWidths[i] / 8D);
			paddedHeights[i] = height % 8 == 0 ? height : (int)Math.ceil((double)height / 8D) << 3;
			paddedHeights[i] = paddedHeights[i] / maxVFactor * verticalFactors[i];
			if(paddedHeights[i] != height / maxVFactor * verticalFactors[i])
				clippedY[i] = true;
			blocksY[i] = (int)Math.ceil((double)paddedHeights[i] / 8D);
		}

		// The planes are allocated at padded size, and cells beyond the image stay 0.
		float Yc[][] = new float[paddedHeights[0]][paddedWidths[0]];
		float Cbc[][] = new float[paddedHeights[0]][paddedWidths[0]];
		float Crc[][] = new float[paddedHeights[0]][paddedWidths[0]];
		int i = 0;
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				// Alpha is dropped. Y is stored as computed, while Cb and Cr are shifted by 128 so
				// each stays roughly within 0 to 255.
				int r = pixels[i] >> 16 & 0xff;
				int g = pixels[i] >> 8 & 0xff;
				int b = pixels[i] & 0xff;
				double Y = 0.299D * (float)r + 0.587D * (float)g + 0.114D * (float)b;
				double Cb = -0.16874D * (float)r - 0.33126D * (float)g + 0.5D * (float)b;
				double Cr = 0.5D * (float)r - 0.41869D * (float)g - 0.08131D * (float)b;
				Yc[y][x] = 0.0F + (float)Y;
				Cbc[y][x] = 128F + (float)Cb;
				Crc[y][x] = 128F + (float)Cr;
				i++;
			}

		}

		planes[0] = Yc;
		planes[1] = Cbc;
		planes[2] = Crc;
	}
}
