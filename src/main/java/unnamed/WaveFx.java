package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Lets the image run out downwards in vertical strips, one after the other, on a sine wave.
public final class WaveFx extends Transition
{
	private int strips = 8;
	private int amplitude = 0;

	public WaveFx(int strips, int amplitude, int fxType)
	{
		super.setFxType(fxType);
		super.checkFxType(0);
		if (strips > 0)
			this.strips = strips;
		this.amplitude = amplitude;
	}

	protected final void paintFrame(Graphics g, Image image, long currentTime)
	{
		int progress = super.getProgress(currentTime);
		// Width rounds up so the strips cover the whole image: 100 pixels in 8 strips gives 13,
		// and the last strip is clipped to 9.
		int width = (image.getWidth() + this.strips - 1) / this.strips;
		int height = image.getHeight();
		int x = g.getClipX(), y = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		for (int i = 0; i < this.strips; i++)
		{
			// each strip starts later than its left neighbour; all are gone at 100
			int p = progress * 2 - 100 * i / this.strips;
			p = p < 0 ? 0 : (p > 100 ? 100 : p);
			// The wave is 0 at p 0 and p 100 and reaches the full amplitude at p 50 (50 * 50 /
			// 2500 = 1), so strips start and end in place.
			int wave = (int) (Math.sin(6.283185307179586D * (i + progress / 10.0D) / this.strips) * this.amplitude * p * (100 - p) / 2500);
			int dy = height * p / 100 + wave;
			g.setClip(i * width, dy, width, height);
			// Intersecting with the caller's clip keeps each strip inside the area the caller
			// allowed.
			g.clipRect(x, y, clipWidth, clipHeight);
			g.drawImage(image, 0, dy, Graphics.TOP | Graphics.LEFT);
		}
		// The caller's clip is restored after the last strip.
		g.setClip(x, y, clipWidth, clipHeight);
	}
}
