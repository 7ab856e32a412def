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
		for(int l_i = 0; l_i < componentCount; l_i++)
		{
			maxHFactor = Math.max(maxHFactor, horizontalFactors[l_i]);
			maxVFactor = Math.max(maxVFactor, verticalFactors[l_i]);
		}

		for(int l_i = 0; l_i < componentCount; l_i++)
		{
			paddedWidths[l_i] = width % 8 == 0 ? width : (int)Math.ceil((double)width / 8D) << 3;
			paddedWidths[l_i] = paddedWidths[l_i] / maxHFactor * horizontalFactors[l_i];
			if(paddedWidths[l_i] != width / maxHFactor * horizontalFactors[l_i])
				clippedX[l_i] = true;
			blocksX[l_i] = (int)Math.ceil((double)paddedWidths[l_i] / 8D);
			paddedHeights[l_i] = height % 8 == 0 ? height : (int)Math.ceil((double)height / 8D) << 3;
			paddedHeights[l_i] = paddedHeights[l_i] / maxVFactor * verticalFactors[l_i];
			if(paddedHeights[l_i] != height / maxVFactor * verticalFactors[l_i])
				clippedY[l_i] = true;
			blocksY[l_i] = (int)Math.ceil((double)paddedHeights[l_i] / 8D);
		}

		float Yc[][] = new float[paddedHeights[0]][paddedWidths[0]];
		float Cbc[][] = new float[paddedHeights[0]][paddedWidths[0]];
		float Crc[][] = new float[paddedHeights[0]][paddedWidths[0]];
		int l_i = 0;
		for(int l_y = 0; l_y < height; l_y++)
		{
			for(int l_x = 0; l_x < width; l_x++)
			{
				int r = pixels[l_i] >> 16 & 0xff;
				int g = pixels[l_i] >> 8 & 0xff;
				int b = pixels[l_i] & 0xff;
				double Y = 0.299D * (float)r + 0.587D * (float)g + 0.114D * (float)b;
				double Cb = -0.16874D * (float)r - 0.33126D * (float)g + 0.5D * (float)b;
				double Cr = 0.5D * (float)r - 0.41869D * (float)g - 0.08131D * (float)b;
				Yc[l_y][l_x] = 0.0F + (float)Y;
				Cbc[l_y][l_x] = 128F + (float)Cb;
				Crc[l_y][l_x] = 128F + (float)Cr;
				l_i++;
			}

		}

		planes[0] = ((Object) (Yc));
		planes[1] = ((Object) (Cbc));
		planes[2] = ((Object) (Crc));
	}
}
