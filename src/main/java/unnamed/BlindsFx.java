/*
 * Paints one frame of a blinds transition by cutting the image into equal slats, across its width
 * or, for orientation 2, its height. Each slat is drawn only through a window centred in it, and
 * the window narrows as progress rises from 0 to 100.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Closes the image like blinds: every slat shrinks towards its middle.
public final class BlindsFx extends Transition
{
	private int slats = 8;

	public BlindsFx(int slats, int orientation, int fxType)
	{
		super.setOrientation(orientation);
		super.setFxType(fxType);
		super.checkFxType(0);
		// A slat count of zero or less keeps the default of 8.
		if (slats > 0)
			this.slats = slats;
	}

	protected final void paintFrame(Graphics g, Image image, long currentTime)
	{
		int progress = super.getProgress(currentTime);
		boolean vertical = super.getOrientation() == 2;
		int length = vertical ? image.getHeight() : image.getWidth();
		// The slat size rounds up so the slats cover the whole length: height 100 with 8 slats
		// gives 13. At progress 40 each slat shows 13*60/100 = 7 pixels, starting (13-7)/2 = 3
		// pixels in.
		int slat = (length + this.slats - 1) / this.slats;
		int visible = slat * (100 - progress) / 100;
		int x = g.getClipX(), y = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		for (int i = 0; i < this.slats; i++)
		{
			int start = i * slat + (slat - visible) / 2;
			if (vertical)
				g.setClip(0, start, image.getWidth(), visible);
			else
				g.setClip(start, 0, visible, image.getHeight());
			// Intersecting with the caller's saved clip keeps each draw inside that area; the
			// saved clip is restored after the loop.
			g.clipRect(x, y, clipWidth, clipHeight);
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(x, y, clipWidth, clipHeight);
	}
}
