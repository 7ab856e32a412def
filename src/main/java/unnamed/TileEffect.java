/*
 * A transition that cuts the image into columns by rows tiles and moves each one away from the
 * centre as progress grows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileEffect extends Transition
{
  private int rows = 4;
  private int columns = 8;

  public TileEffect(int firstColumns, int columns, int rows)
  {
    super.setFxType(2);
    this.columns = firstColumns;
    this.columns = columns;
    this.rows = rows;
  }

  protected final void paintFrame(Graphics graphics, Image image, long time)
  {
    int progress = super.getProgress(time);
    int drawX = 0;
    int drawY = 0;
    int tileWidth = image.getWidth() / this.columns;
    int tileHeight = image.getHeight() / this.rows;
    int centerX = (image.getWidth() - tileWidth) / 2;
    int centerY = (image.getHeight() - tileHeight) / 2;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    for (int col = 0; col < this.columns; col++)
      for (int row = 0; row < this.rows; row++)
      {
        // Each tile moves from its place towards a point pushed away from the centre
        int targetX = col * tileWidth + (col * tileWidth - centerX) * this.columns;
        int targetY = row * tileHeight + (row * tileHeight - centerY) * this.rows;
        drawX = col * tileWidth + (targetX - col * tileWidth) * progress / 100;
        drawY = row * tileHeight + (targetY - row * tileHeight) * progress / 100;
        // Clip to the tile, intersected with the caller's clip, then shift the image so only that
        // tile's own part shows; the caller's clip is restored after the loop.
        graphics.setClip(drawX, drawY, tileWidth, tileHeight);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(image, drawX - col * tileWidth, drawY - row * tileHeight, Graphics.TOP | Graphics.LEFT);
      }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
