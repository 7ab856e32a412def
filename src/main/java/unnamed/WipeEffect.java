/*
 * Transition that draws the image through a clip shrinking from full size to zero as progress goes
 * from 0 to 100, along the configured direction. The Graphics clip is saved first, intersected
 * with the wipe rectangle while drawing, and restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WipeEffect 
extends Transition
{	
	public WipeEffect
	(
		int direction,
		int fxType
	) 
	{
		super.setDirection(direction);
		super.setFxType(fxType);
		super.checkFxType(0);
	}

	protected final void paintFrame
	(
		Graphics g, 
		Image image, 
		long currentTime
	) 
	{
		int progress = super.getProgress(currentTime);

		int x = 0;
		int y = 0;
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Directions 5 and 1 keep the right or bottom edge visible, and 2 and 6 keep the left or
		// top edge. For example, direction 5 with width 200 at progress 25 gives width 150 and x
		// 50. Any other direction draws the whole image.
		switch(super.getDirection())
		{
			case 5:
				width = width * (100 - progress) / 100;
				x = image.getWidth() - width; 
				break;
			
			case 1:
				height = height * (100 - progress) / 100;
				y = image.getHeight() - height;
				break;
			
			case 2:
				width = width * (100 - progress) / 100;
				break;
			
			case 6:
				height = height * (100 - progress) / 100;
				break;
		}
		
		g.setClip(x, y, width, height);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
