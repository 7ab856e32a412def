/*
 * Draws and measures text, either with a platform Font or with glyphs cut from a bitmap atlas; a
 * mode of 0 selects the Font and any nonzero mode selects bitmaps. The measuring methods
 * getLineHeight, getTextWidth and measureBitmapText feed the wrapping and truncation routines,
 * which place each line through drawAligned and drawText. A shadow colour that differs from the
 * text colour adds two pixels to every measured height and width, and in font mode it also draws a
 * one-pixel outline. Scripts reach all of this through callMethod, which can change face, style,
 * size and colours; the face, style and size only take effect once loadFont reruns.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontText extends BaseInterpreter
{
	private static boolean ready = false;
	/**
	 * Sorted ascending after construction and parallel to glyphWidths, glyphOffsets and
	 * glyphImages; glyphIndex binary searches it.
	 */
	private char glyphChars[];
	/**
	 * Advance for spaces and for characters missing from the atlas, set to half the atlas height.
	 */
	private int spaceWidth;
	private Image atlas;
	private int glyphWidths[];
	/**
	 * Left x of each glyph's cell in the atlas, computed as the running sum of the widths before
	 * it in the caller's order.
	 */
	private int glyphOffsets[];
	/**
	 * Per-glyph images that callMethod builds from the atlas cells on first request; drawing and
	 * measuring use them when mode is 1.
	 */
	private Image glyphImages[];
	private int spacing;
	private int color;
	private int shadowColor;
	private int fontFace;
	private int height;
	private int fontStyle;
	/**
	 * 0 uses the platform Font, 2 clips glyphs out of the atlas, and 1 draws whole glyphImages
	 * entries.
	 */
	private int mode;
	private Font font = null;
	private int lineHeight = -1;
	private static final int crcTable[] = new int[256];
	private static final byte nibbleTable[];

	static
	{
		// CRC-32 lookup table (reflected polynomial 0xEDB88320)
		for(int i=0;i<256;i++)
		{
			int crc = i;
			int bit = 8;
			while(--bit >= 0)
				crc = (crc & 1) != 0 ? 0xedb88320 ^ crc >>> 1 : crc >>> 1;
			crcTable[i] = crc;
		}
		// low nibble of each byte value moved into the high nibble
		nibbleTable = new byte[256];
		for(int i=0;i<256;i++)
			nibbleTable[i] = (byte)(i % 16 << 4);
	}

	/**
	 * Font-mode text with no outline, because the shadow colour equals the text colour.
	 */
	public FontText(int color, int fontFace, int height, int fontStyle)
	{
		super();
		this.color = color;
		this.shadowColor = color;
		this.fontFace = fontFace;
		this.height = height;
		this.fontStyle = fontStyle;
		this.mode = 0;
		loadFont();
	}

	/**
	 * Font-mode text that gets a one-pixel outline in shadowColor whenever it differs from color.
	 */
	public FontText(int color, int fontFace, int height, int fontStyle, int shadowColor)
	{
		super();
		this.color = color;
		this.fontFace = fontFace;
		this.height = height;
		this.fontStyle = fontStyle;
		this.shadowColor = shadowColor;
		this.mode = 0;
		loadFont();
	}

	/**
	 * Bitmap-mode text: the atlas holds the glyphs side by side in the caller's order, each as
	 * tall as the image.
	 */
	public FontText(Image image, char[] glyphChars, int[] glyphWidths, int spacing)
	{
		super();
		atlas = image;
		height = atlas.getHeight();
		this.glyphWidths = new int[glyphWidths.length];

		for(int i=0;i<glyphWidths.length;i++)
			this.glyphWidths[i] = glyphWidths[i];

		this.glyphChars = new char[glyphChars.length];

		for(int i=0;i<glyphChars.length;i++)
			this.glyphChars[i] = glyphChars[i];
		spaceWidth = height / 2;
		this.spacing = spacing;
		glyphOffsets = new int[glyphWidths.length];
		// Example: widths {4,6,5} give offsets {0,4,10}.
		for(int i=1;i<glyphWidths.length;i++)
			glyphOffsets[i] = glyphOffsets[i-1] + glyphWidths[i-1];
		mode = 2;
		// sort the glyph tables by character so glyphIndex can binary search them
		for(int i=0;i<this.glyphChars.length;i++)
		{
			for(int j=i+1;j<this.glyphChars.length;j++)
			{
				// Widths and offsets are swapped together with their characters, so each character
				// keeps its own atlas cell after sorting.
				if(this.glyphChars[j] < this.glyphChars[i])
				{
					char tmp1 = this.glyphChars[i];
					this.glyphChars[i] = this.glyphChars[j];
					this.glyphChars[j] = tmp1;
					int tmp2 = this.glyphWidths[i];
					this.glyphWidths[i] = this.glyphWidths[j];
					this.glyphWidths[j] = tmp2;
					int tmp3 = glyphOffsets[i];
					glyphOffsets[i] = glyphOffsets[j];
					glyphOffsets[j] = tmp3;
				}
			}
		}
	}

	public final Object copy()
	{
		// The font constructor first loads a default Font, then every field is overwritten; the
		// arrays and images are shared with this object, not duplicated.
		FontText copy = new FontText(0, 0, 0, 0);
		copy.color = this.color;
		copy.shadowColor = this.shadowColor;
		copy.fontFace = this.fontFace;
		copy.height = this.height;
		copy.fontStyle = this.fontStyle;
		copy.glyphImages = this.glyphImages;
		copy.glyphChars = this.glyphChars;
		copy.spacing = this.spacing;
		copy.spaceWidth = this.spaceWidth;
		copy.atlas = this.atlas;
		copy.glyphWidths = this.glyphWidths;
		copy.glyphOffsets = this.glyphOffsets;
		copy.mode = this.mode;
		copy.font = this.font;
		copy.lineHeight = this.lineHeight;
		return copy;
	}

	private boolean isBitmapMode()
	{
		if(mode != 0)
			return true;
		else
			return false;
	}

	/**
	 * The height field is passed as the Font size argument, and lineHeight caches the pixel height
	 * of the resulting font.
	 */
	private void loadFont()
	{
		try
        {
			font = Font.getFont(fontFace, fontStyle, height);
        }
		catch(Exception ex)
        {
			GameScreen.logStream.println(ex.getMessage());
			font = Font.getFont(fontFace, fontStyle, height);
        }
		lineHeight = font.getHeight();
	}

    /**
     * Uses the atlas height in bitmap mode and the font height otherwise, plus 2 when the shadow
     * colour differs; for example, 14 becomes 16.
     */
    public final int getLineHeight()
	{
		int h;
		if(isBitmapMode())
			h = height;
		else
			h = lineHeight;
		if(shadowColor != color)
			h += 2;
		return h;
	}

	public final int getTextWidth(String text)
	{
		int w;
		if(isBitmapMode())
			w = measureBitmapText(text);
		else
			w = font.stringWidth(text);
		if(shadowColor != color)
			w += 2;
		return w;
	}

	/**
	 * Drops one trailing character at a time and remeasures until the string fits, and a negative
	 * width yields an empty string. Example: if "Hello" measures 30, "Hell" measures 24 and
	 * maxWidth is 25, one pass returns "Hell".
	 */
	public final String truncateToWidth(String text, int maxWidth)
	{
		if(maxWidth < 0)
			return "";
		String s = text;
		int w;
        if(isBitmapMode())
			w = measureBitmapText(s);
		else
			w = font.stringWidth(s);
        if(shadowColor != color)
			w += 2;
		while(w > maxWidth)
        {
			s = s.substring(0, s.length() - 1);
            if(isBitmapMode())
				w = measureBitmapText(s);
			else
				w = font.stringWidth(s);
            if(shadowColor != color)
				w += 2;
        }

		return s;
	}

	/**
	 * Runs the same line breaking as drawWrapped without drawing anything, treating any character
	 * below '0' (space, newline, '/', most punctuation) as a break candidate. It starts at one
	 * line and adds one per break. It adds one more if the remaining tail is too wide or the last
	 * break point holds a newline.
	 */
	public final int getWrappedHeight(final String text, int maxWidth)
	{
		int breakAt;
		int lineStart = breakAt = 0;
		int totalHeight = getLineHeight();
		int lineWidth = 0;
		GameScreen.logStream.println("SPLITHEIGHT START");
		for(int i = 0; i < text.length(); i++)
		{
			// A break happens once the measured width passes maxWidth, or when the remembered
			// break point is a newline.
			if(lineWidth > maxWidth || text.charAt(breakAt) == '\n')
			{
				totalHeight += getLineHeight();
				lineWidth = 0;
				// A space or newline at the break is skipped. A '/' stays as the first character
				// of the next line, unless the break point has not moved since the line began;
				// then the index advances anyway so the scan makes progress.
				if(text.charAt(breakAt) != '/' || breakAt == lineStart)
					breakAt++;
				lineStart = breakAt;
				// Scanning resumes just after the new line start, because the for loop then
				// increments i.
				i = breakAt;
			} else
			if(text.charAt(i) < '0')
			{
				lineWidth = getTextWidth(text.substring(lineStart, i));
				// A position becomes the break point only when the text before it still fits.
				if(lineWidth < maxWidth && text.charAt(i) < '0')
					breakAt = i;
			}
		}
		lineWidth = getTextWidth(text.substring(lineStart));
		if(lineWidth > maxWidth || text.startsWith("\n", breakAt))
		{
			totalHeight += getLineHeight();
			char c = text.charAt(breakAt);
		}
			return totalHeight;
	}

	/**
	 * Breaks text at spaces, newlines and '/' and draws each line with drawAligned in a box
	 * boxWidth wide and one line high, moving down one line height per line. Widths are measured
	 * only at candidate characters and at positions after the last space, so the width test can
	 * lag until the next such position.
	 */
	public final void drawWrapped(final Graphics graphics, final String text, int x, final int y, final int boxWidth, int maxWidth, final int anchor)
	{
		int breakAt;
		int lineStart = breakAt = 0;
		int lineY = y;
		int lineWidth = 0;
		for(int i = 0; i < text.length(); i++)
		{
			if(lineWidth > maxWidth || text.charAt(breakAt) == '\n')
			{
				// Draws the line up to the break character, not including it.
				drawAligned(graphics, text.substring(lineStart, breakAt), x, lineY, boxWidth, getLineHeight(), anchor);
				lineY += getLineHeight();
				lineWidth = 0;
				if(text.charAt(breakAt) != '/' || breakAt == lineStart)
					breakAt++;
				lineStart = breakAt;
				i = breakAt;
			} else
			if(text.charAt(i) == ' ' || text.charAt(i) == '\n' || text.charAt(i) == '/' || text.lastIndexOf(' ') <= i)
			{
				lineWidth = getTextWidth(text.substring(lineStart, i));
				if(lineWidth < maxWidth && (text.charAt(i) == ' ' || text.charAt(i) == '\n' || text.charAt(i) == '/'))
					breakAt = i;
			}
		}

		// Whatever follows the last break is drawn as the final line.
		drawAligned(graphics, text.substring(lineStart), x, lineY, boxWidth, getLineHeight(), anchor);
	}

	/**
	 * Places text in a box using the MIDP Graphics anchor bits. HCENTER (1) moves x to the box
	 * centre and RIGHT (8) to its right edge. VCENTER (2) and BOTTOM (0x20) become TOP-anchored
	 * draws at a computed y that keep only the horizontal bits (anchor & 13). Example: a box
	 * height of 30 and a line height of 14 with VCENTER draw at y + 8.
	 */
	public final void drawAligned(Graphics g, String text, int x, int y, int boxWidth, int boxHeight, int anchor)
	{
		if((anchor & 1) != 0)
			x += boxWidth / 2;
		else
		if((anchor & 8) != 0)
			x += boxWidth;
		if((anchor & 2) != 0)
			drawText(g, text, x, y + (boxHeight - getLineHeight()) / 2, anchor & 13 | 0x10);
		else
		if((anchor & 0x20) != 0)
			drawText(g, text, x, (y + boxHeight) - getLineHeight(), anchor & 13 | 0x10);
		else
			drawText(g, text, x, y, anchor);
	}

	/**
	 * In bitmap mode glyphs are laid out by hand with y as the glyph top, and vertical anchor bits
	 * are ignored; font mode uses Graphics.drawString.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		if(isBitmapMode())
		{
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			// Mode 2 narrows the clip for each glyph, so the caller's clip is saved here and
			// restored after every glyph.
			if(mode == 2)
			{
				clipX = g.getClipX();
				clipY = g.getClipY();
				clipWidth = g.getClipWidth();
				clipHeight = g.getClipHeight();
			}
			// RIGHT anchor: walks the string backwards from x, stepping left before drawing each
			// glyph.
			if((anchor & 8) != 0)
			{
				for(int pos = text.length() - 1; pos >= 0; pos--)
					if(text.charAt(pos) == ' ' || glyphIndex(text.charAt(pos)) < 0)
					{
						x -= spaceWidth + spacing;
					} else
					{
						int glyph = glyphIndex(text.charAt(pos));
						if(mode == 1)
						{
							Image i = glyphImages[glyph];
							x -= i.getWidth();
							g.drawImage(i, x, y, 0);
						} else
						{
							x -= glyphWidths[glyph];
							g.setClip(x, y, glyphWidths[glyph], height);
							// The whole atlas is drawn shifted left by the glyph's offset, and the
							// clip set above lets only this glyph's cell show.
							g.drawImage(atlas, x - glyphOffsets[glyph], y, 0);
							g.setClip(clipX, clipY, clipWidth, clipHeight);
						}
						x -= spacing;
					}

				return;
			}
			if((anchor & 1) != 0)
			{
				// HCENTER: glyphs are laid out from x as for LEFT, each shifted left by half the
				// total width.
				int halfWidth = getTextWidth(text) / 2;
				for(int pos = 0; pos < text.length(); pos++)
					if(text.charAt(pos) == ' ' || glyphIndex(text.charAt(pos)) < 0)
					{
						x += spaceWidth + spacing;
					} else
					{
						int glyph = glyphIndex(text.charAt(pos));
						if(mode == 1)
						{
							Image i = glyphImages[glyph];
							g.drawImage(i, x - halfWidth, y, 0);
							x += i.getWidth() + spacing;
						} else
						{
							g.setClip(x - halfWidth, y, glyphWidths[glyph], height);
							g.drawImage(atlas, (x - glyphOffsets[glyph]) - halfWidth, y, 0);
							x += glyphWidths[glyph] + spacing;
							g.setClip(clipX, clipY, clipWidth, clipHeight);
						}
					}

				return;
			}
			// LEFT or a zero anchor draws left to right; any other anchor, such as TOP alone,
			// throws IllegalArgumentException.
			if((anchor & 4) != 0 || anchor == 0)
			{
				for(int pos = 0; pos < text.length(); pos++)
					if(text.charAt(pos) == ' ' || glyphIndex(text.charAt(pos)) < 0)
					{
						x += spaceWidth + spacing;
					} else
					{
						int glyph = glyphIndex(text.charAt(pos));
						if(mode == 1)
						{
							Image i = glyphImages[glyph];
							g.drawImage(i, x, y, 0);
							x += i.getWidth() + spacing;
						} else
						{
							g.setClip(x, y, glyphWidths[glyph], height);
							g.drawImage(atlas, x - glyphOffsets[glyph], y, 0);
							x += glyphWidths[glyph] + spacing;
							g.setClip(clipX, clipY, clipWidth, clipHeight);
						}
					}

				return;
			} else
			{
				throw new IllegalArgumentException();
			}
		}
		// drawString needs a vertical anchor bit, so a nonzero anchor without one gets TOP.
		if((anchor & 0x70) == 0 && anchor != 0)
			anchor |= 0x10;
		g.setFont(font);
		if(shadowColor != color)
		{
			// The text shifts one pixel away from the anchored edges, so the outline's one-pixel
			// spread stays inside the two extra pixels the measuring methods report. Example:
			// LEFT|TOP at (10,20) draws shadows at (12,20), (12,22), (10,20) and (10,22), and the
			// text at (11,21).
			if((anchor & 4) != 0)
				x++;
			if((anchor & 8) != 0)
				x--;
			if((anchor & 0x10) != 0)
				y++;
			if((anchor & 0x20) != 0)
				y--;
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y - 1, anchor);
			g.drawString(text, x + 1, y + 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
			g.drawString(text, x - 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Binary search with exclusive bounds low = -1 and high = length, ending on the first index
	 * whose character is not below ch. It returns -1 when that index is past the end or holds
	 * another character, and it needs glyphChars sorted. Example over {'A','C','E'} for 'C': mid 1
	 * sets high to 1, mid 0 sets low to 0, and the result is 1.
	 */
	private final int glyphIndex(char ch)
	{
		int high = glyphChars.length;
		int low = -1;
		for(int mid = (high + low) / 2; high - low > 1; mid = (high + low) / 2)
			if(glyphChars[mid] < ch)
				low = mid;
			else
				high = mid;
		if(high == glyphChars.length || glyphChars[high] != ch)
			return -1;
		else
			return high;
	}

	/**
	 * Adds each character's width plus spacing, then removes the spacing after the last character;
	 * spaces and unknown characters count as spaceWidth. Example: widths 5 and 7 with spacing 1
	 * give 13.
	 */
	private final int measureBitmapText(String text)
	{
		if(text.length() == 0)
			return 0;
		int w = 0;
		for(int pos = 0; pos < text.length(); pos++)
		{
			int cw = 0;
			char ch = text.charAt(pos);
			if(ch == ' ' || glyphIndex(ch) < 0)
			{
				cw = spaceWidth;
			} else
			{
				switch(mode)
				{
				case 1:
					cw = glyphImages[glyphIndex(ch)].getWidth();
					break;

				case 2:
					cw = glyphWidths[glyphIndex(ch)];
					break;

				case 0:
					cw = 0;
					break;
				}
			}
			w += cw + spacing;
		}

		if(text.length() > 0)
			w -= spacing;
		return w;
	}

	public final void setShadowColor(int c)
	{
		shadowColor = c;
	}

	/**
	 * Dispatches script calls on the hash code of name, casting args directly, so wrong argument
	 * types throw ClassCastException. Branches that do not return fall through the later
	 * comparisons and end with null.
	 */
	public final Object callMethod(String name, Object args[], ScriptContext context)
	{
		int hash = name.hashCode();
        if(hash == 1404493423)
        {
			// Face, style and size only apply through loadFont, so each setter for them reloads
			// the Font, and line height and widths follow.
			fontStyle = ((Integer)args[0]).intValue();
			loadFont();
        }
        if(hash == 1867420032)
        {
			shadowColor = ((Integer)args[0]).intValue();
        }
		
		if(hash == -75106384) return new Integer(mode);
		if(hash == -75151241) return new Integer(height);
		if(hash == -75546925) return new Integer(fontFace);
        if(hash == -69385204) return new Integer(shadowColor);
        if(hash == 94756189)  return copy();
        if(hash == 113399775)
        {
			drawText(((GraphicsWrapper)args[0]).getGraphics(), (String)args[1], ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue(), ((Integer)args[4]).intValue());
        }
        if(hash == 510764398)
        {
			// Copies length glyph images into the caller's array starting at offset; the images
			// are cut from the atlas once and cached in glyphImages. Nothing is copied in font
			// mode.
			Image data[] = (Image[])args[0];
			int offset = ((Integer)args[1]).intValue();
			int length = ((Integer)args[2]).intValue();
			if(isBitmapMode())
			{
				if(glyphImages == null)
				{
					glyphImages = new Image[glyphChars.length];
					for(int i=0;i<glyphChars.length;i++)
						glyphImages[i] = Image.createImage(atlas, glyphOffsets[i], 0, glyphWidths[i], height, 0);
				}
				System.arraycopy(glyphImages, 0, data, offset, length);
			}
        }
        if(hash == 1965605883) return new Integer(fontStyle);
        if(hash == 1038001067) return new Integer(getWrappedHeight((String)args[0], ((Integer)args[1]).intValue()));
        if(hash == 427507432) return new Boolean(isBitmapMode());
        if(hash == 1984562655)
        {
			fontFace = ((Integer)args[0]).intValue();
			loadFont();
        }
        // Gives the glyph count in bitmap mode and -1 in font mode, where there is no glyph table.
        if(hash == 1676483484) return new Integer(isBitmapMode() ? glyphChars.length : -1);
        if(hash == 1950668205) return new Integer(color);
        if(hash == 474985501)  return new Integer(getLineHeight());
        if(hash == 1984958339)
        {
			int s = ((Integer)args[0]).intValue();
			// Size changes are ignored in bitmap mode, where the atlas fixes the height.
			if(isBitmapMode())
			{
				return null;
			} else
			{
				height = s;
				loadFont();
				return null;
			}
        }
        if(hash == 1968952336) return new Integer(getTextWidth((String)args[0]));
        if(hash == 799509265)  return getText((String)args[0]);
        if(hash == 1775934742)
        {
			char data[] = (char[])args[0];
			int offset = ((Integer)args[1]).intValue();
			int length = ((Integer)args[2]).intValue();
			// Copies the glyph characters in their sorted order.
			if(isBitmapMode())
				System.arraycopy(glyphChars, 0, data, offset, length);
        }
        if(hash == 1765252489) return truncateToWidth((String)args[0], ((Integer)args[1]).intValue());
        if(hash == 1389555745)
        {
			int s = ((Integer)args[0]).intValue();
			// Bitmap drawing does not use color, and this setter leaves it unchanged in bitmap
			// mode.
			if(isBitmapMode())
				return null;
			color = s;
        }
		return null;
	}
}
