/*
 * Transition that reveals an image tile by tile on a columns-by-rows grid, each tile growing from
 * its centre in a random order. The constructor builds a permutation of start slots, start splits
 * the duration into a per-tile growth time and a stagger step, and paintFrame turns the elapsed
 * time into a centred clip rectangle for each tile.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRevealEffect
extends Transition
{
	private int columns = 8;

	private int[] order = null;

	private long stepTime = 0;

	private long tileDuration = 0;

	private int rows = 8;


    public TileRevealEffect(int columns, int rows, int fxType)
	{
		// Swaps fxType values 1 and 2 and passes every other value through unchanged.
		super.setFxType(fxType == 2 ? 1 : (fxType == 1 ? 2 : fxType));
		super.checkFxType(0);
	
		this.columns = columns;
		this.rows = rows;

		Random random = new Random();

		order = new int[columns * rows];
	
		for (int i = 0; i < order.length; i++)
		{
			order[i] = -1;
		}

		// random reveal order: each tile gets a distinct slot
		for (int i = 0; i < order.length; i++)
		{
			// A random slot that is already taken is replaced by the next free slot, wrapping
			// around, so the result is a permutation of 0 to columns*rows-1.
			int next = random.nextInt(order.length);
			while (order[next] != -1)
			{
				next = (next + 1) % order.length;
			}
			order[next] = i;
		}
    }

	public final void start(long duration)
	{
		super.start(duration);

		// Example: duration 1000 on an 8x8 grid gives tileDuration 125 and stepTime 875/64 = 13,
		// so the last tile starts at 63*13 = 819 and is full at 944.
		tileDuration = duration / 8;
		stepTime = (duration - tileDuration) / (columns * rows);
	}


    protected final void paintFrame
	(
		Graphics g, 
		Image image, 
		long currentTime
	)
	{
		int width = image.getWidth();
		int height = image.getHeight();

		int w = width / columns;
		int h = height / rows;

		int x = g.getClipX();
		int y = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		for (int i = 0; i < columns; i++)
		{
			for (int j = 0; j < rows; j++)
			{
				int o = i * rows + j;

				int tileWidth = w;
				int tileHeight = h;
				long timeElapsed;
		
				// Tiles whose start time is still ahead are not drawn; a tile older than
				// tileDuration is drawn at full size.
				if ((timeElapsed = currentTime - order[o] * stepTime) >= 0)
				{
					if (timeElapsed - tileDuration < 0)
					{
						// Example: 50 ms into a 125 ms tile gives progress 40, so a 30x40 tile
						// shows a centred 12x16 area.
						int progress = (int) (timeElapsed * 100 / tileDuration);

						tileWidth = w * progress / 100;
						tileHeight = h * progress / 100;
					}

					g.setClip
					(
						i * w + (w - tileWidth) / 2, 
						j * h + (h - tileHeight) / 2, 
						tileWidth, 
						tileHeight
					);
					g.clipRect(x, y, clipWidth, clipHeight);
					g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
    }
}
