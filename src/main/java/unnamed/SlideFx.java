/*
 * Draws one frame of a slide transition by offsetting the image in proportion to progress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Slides the image out in its direction (1 up, 2 left, 5 right, 6 down) by the distance (0: its own size).
public final class SlideFx extends Transition
{
	private int distance = 0;

	public SlideFx(int direction, int distance, int fxType)
	{
		super.setDirection(direction);
		super.setFxType(fxType);
		super.checkFxType(0);
		this.distance = distance;
	}

	protected final void paintFrame(Graphics g, Image image, long currentTime)
	{
		// Progress is used as a percentage: sliding left by a 240-pixel width at 50 gives dx =
		// -120.
		int progress = super.getProgress(currentTime);
		int dx = 0;
		int dy = 0;
		// Any other direction draws the image unmoved.
		switch (super.getDirection())
		{
			case 1:
				dy = -(this.distance > 0 ? this.distance : image.getHeight()) * progress / 100;
				break;
			case 2:
				dx = -(this.distance > 0 ? this.distance : image.getWidth()) * progress / 100;
				break;
			case 5:
				dx = (this.distance > 0 ? this.distance : image.getWidth()) * progress / 100;
				break;
			case 6:
				dy = (this.distance > 0 ? this.distance : image.getHeight()) * progress / 100;
				break;
		}
		g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
