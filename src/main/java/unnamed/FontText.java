package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontText extends BaseInterpreter
{
	private static boolean ready = false;
	private char glyphChars[];
	private int spaceWidth;
	private Image atlas;
	private int glyphWidths[];
	private int glyphOffsets[];
	private Image glyphImages[];
	private int spacing;
	private int color;
	private int shadowColor;
	private int fontFace;
	private int height;
	private int fontStyle;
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
		for(int i=1;i<glyphWidths.length;i++)
			glyphOffsets[i] = glyphOffsets[i-1] + glyphWidths[i-1];
		mode = 2;
		// sort the glyph tables by character so glyphIndex can binary search them
		for(int i=0;i<this.glyphChars.length;i++)
		{
			for(int j=i+1;j<this.glyphChars.length;j++)
			{
				if((int)this.glyphChars[j] < (int)this.glyphChars[i])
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

    public final int getLineHeight()
	{
		int _h;
		if(isBitmapMode())
			_h = height;
		else
			_h = lineHeight;
		if(shadowColor != color)
			_h += 2;
		return _h;
	}

	public final int getTextWidth(String text)
	{
		int _w;
		if(isBitmapMode())
			_w = measureBitmapText(text);
		else
			_w = font.stringWidth(text);
		if(shadowColor != color)
			_w += 2;
		return _w;
	}

	public final String truncateToWidth(String text, int maxWidth)
	{
		if(maxWidth < 0)
			return "";
		String _s = text;
		int _w;
        if(isBitmapMode())
			_w = measureBitmapText(_s);
		else
			_w = font.stringWidth(_s);
        if(shadowColor != color)
			_w += 2;
		while(_w > maxWidth)
        {
			_s = _s.substring(0, _s.length() - 1);
            if(isBitmapMode())
				_w = measureBitmapText(_s);
			else
				_w = font.stringWidth(_s);
            if(shadowColor != color)
				_w += 2;
        }

		return _s;
	}

	public final int getWrappedHeight(final String lstr, int lwidth)
	{
		int l0;
		int l1 = l0 = 0;
		int l2 = getLineHeight();
		int l3 = 0;
		GameScreen.logStream.println("SPLITHEIGHT START");
		for(int ll = 0; ll < lstr.length(); ll++)
		{
			if(l3 > lwidth || lstr.charAt(l0) == '\n')
			{
				l2 += getLineHeight();
				l3 = 0;
				if(lstr.charAt(l0) != '/' || l0 == l1)
					l0++;
				l1 = l0;
				ll = l0;
			} else
			if(lstr.charAt(ll) < '0')
			{
				l3 = getTextWidth(lstr.substring(l1, ll));
				if(l3 < lwidth && lstr.charAt(ll) < '0')
					l0 = ll;
			}
		}
		l3 = getTextWidth(lstr.substring(l1));
		if(l3 > lwidth || lstr.startsWith("\n", l0))
		{
			l2 += getLineHeight();
			char c = lstr.charAt(l0);
		}
			return l2;
	}

	public final void drawWrapped(final Graphics graphics, final String lstr, int lx, final int ly, final int lw, int lwidth, final int lflags)
	{
		int l0;
		int l1 = l0 = 0;
		int l2 = ly;
		int l3 = 0;
		for(int ll = 0; ll < lstr.length(); ll++)
		{
			if(l3 > lwidth || lstr.charAt(l0) == '\n')
			{
				drawAligned(graphics, lstr.substring(l1, l0), lx, l2, lw, getLineHeight(), lflags);
				l2 += getLineHeight();
				l3 = 0;
				if(lstr.charAt(l0) != '/' || l0 == l1)
					l0++;
				l1 = l0;
				ll = l0;
			} else
			if(lstr.charAt(ll) == ' ' || lstr.charAt(ll) == '\n' || lstr.charAt(ll) == '/' || lstr.lastIndexOf(' ') <= ll)
			{
				l3 = getTextWidth(lstr.substring(l1, ll));
				if(l3 < lwidth && (lstr.charAt(ll) == ' ' || lstr.charAt(ll) == '\n' || lstr.charAt(ll) == '/'))
					l0 = ll;
			}
		}

		drawAligned(graphics, lstr.substring(l1), lx, l2, lw, getLineHeight(), lflags);
	}

	public final void drawAligned(Graphics g, String text, int x, int y, int matW, int matH, int anchor)
	{
		if((anchor & 1) != 0)
			x += matW / 2;
		else
		if((anchor & 8) != 0)
			x += matW;
		if((anchor & 2) != 0)
			drawText(g, text, x, y + (matH - getLineHeight()) / 2, anchor & 13 | 0x10);
		else
		if((anchor & 0x20) != 0)
			drawText(g, text, x, (y + matH) - getLineHeight(), anchor & 13 | 0x10);
		else
			drawText(g, text, x, y, anchor);
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		if(isBitmapMode())
		{
			int l_clipX = 0;
			int l_clipY = 0;
			int l_clipW = 0;
			int l_clipH = 0;
			if(mode == 2)
			{
				l_clipX = g.getClipX();
				l_clipY = g.getClipY();
				l_clipW = g.getClipWidth();
				l_clipH = g.getClipHeight();
			}
			if((anchor & 8) != 0)
			{
				for(int ll = text.length() - 1; ll >= 0; ll--)
					if(text.charAt(ll) == ' ' || glyphIndex(text.charAt(ll)) < 0)
					{
						x -= spaceWidth + spacing;
					} else
					{
						int l_id = glyphIndex(text.charAt(ll));
						if(mode == 1)
						{
							Image i = glyphImages[l_id];
							x -= i.getWidth();
							g.drawImage(i, x, y, 0);
						} else
						{
							x -= glyphWidths[l_id];
							g.setClip(x, y, glyphWidths[l_id], height);
							g.drawImage(atlas, x - glyphOffsets[l_id], y, 0);
							g.setClip(l_clipX, l_clipY, l_clipW, l_clipH);
						}
						x -= spacing;
					}

				return;
			}
			if((anchor & 1) != 0)
			{
				int tw = getTextWidth(text) / 2;
				for(int ll = 0; ll < text.length(); ll++)
					if(text.charAt(ll) == ' ' || glyphIndex(text.charAt(ll)) < 0)
					{
						x += spaceWidth + spacing;
					} else
					{
						int l_id = glyphIndex(text.charAt(ll));
						if(mode == 1)
						{
							Image i = glyphImages[l_id];
							g.drawImage(i, x - tw, y, 0);
							x += i.getWidth() + spacing;
						} else
						{
							g.setClip(x - tw, y, glyphWidths[l_id], height);
							g.drawImage(atlas, (x - glyphOffsets[l_id]) - tw, y, 0);
							x += glyphWidths[l_id] + spacing;
							g.setClip(l_clipX, l_clipY, l_clipW, l_clipH);
						}
					}

				return;
			}
			if((anchor & 4) != 0 || anchor == 0)
			{
				for(int ll = 0; ll < text.length(); ll++)
					if(text.charAt(ll) == ' ' || glyphIndex(text.charAt(ll)) < 0)
					{
						x += spaceWidth + spacing;
					} else
					{
						int l_id = glyphIndex(text.charAt(ll));
						if(mode == 1)
						{
							Image i = glyphImages[l_id];
							g.drawImage(i, x, y, 0);
							x += i.getWidth() + spacing;
						} else
						{
							g.setClip(x, y, glyphWidths[l_id], height);
							g.drawImage(atlas, x - glyphOffsets[l_id], y, 0);
							x += glyphWidths[l_id] + spacing;
							g.setClip(l_clipX, l_clipY, l_clipW, l_clipH);
						}
					}

				return;
			} else
			{
				throw new IllegalArgumentException();
			}
		}
		if((anchor & 0x70) == 0 && anchor != 0)
			anchor |= 0x10;
		g.setFont(font);
		if(shadowColor != color)
		{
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

	private final int glyphIndex(char ch)
	{
		int l_last = glyphChars.length;
		int l_l = -1;
		for(int l_m = (l_last + l_l) / 2; l_last - l_l > 1; l_m = (l_last + l_l) / 2)
			if(glyphChars[l_m] < ch)
				l_l = l_m;
			else
				l_last = l_m;
		if(l_last == glyphChars.length || glyphChars[l_last] != ch)
			return -1;
		else
			return l_last;
	}

	private final int measureBitmapText(String text)
	{
		if(text.length() == 0)
			return 0;
		int w = 0;
		for(int ll = 0; ll < text.length(); ll++)
		{
			int cw = 0;
			char ch = text.charAt(ll);
			if(ch == ' ' || glyphIndex(ch) < 0)
			{
				cw = spaceWidth;
			} else
			{
				switch(mode)
				{
				case 1:
					Image i = glyphImages[glyphIndex(ch)];
					cw = i.getWidth();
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

	public final Object callMethod(String name, Object args[], ScriptContext context)
	{
		int hash = name.hashCode();
        if(hash == 1404493423)
        {
			int s = ((Integer)args[0]).intValue();
			fontStyle = s;
			loadFont();
        }
        if(hash == 1867420032)
        {
			int shade = ((Integer)args[0]).intValue();
			shadowColor = shade;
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
			int s = ((Integer)args[0]).intValue();
			fontFace = s;
			loadFont();
        }
        if(hash == 1676483484) return new Integer(isBitmapMode() ? glyphChars.length : -1);
        if(hash == 1950668205) return new Integer(color);
        if(hash == 474985501)  return new Integer(getLineHeight());
        if(hash == 1984958339)
        {
			int s = ((Integer)args[0]).intValue();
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
			if(isBitmapMode())
				System.arraycopy(glyphChars, 0, data, offset, length);
        }
        if(hash == 1765252489) return truncateToWidth((String)args[0], ((Integer)args[1]).intValue());
        if(hash == 1389555745)
        {
			int s = ((Integer)args[0]).intValue();
			if(isBitmapMode())
				return null;
			color = s;
        }
		return null;
	}
}
