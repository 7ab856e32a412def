/*
 * A transition that draws each frame's image shifted by a random offset.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShakeEffect extends Transition
{
  private int intensity = 0;
  private Random random = null;

  public ShakeEffect(int intensity, int orientation)
  {
    this(orientation);
    this.intensity = intensity;
  }

  public ShakeEffect(int orientation)
  {
    this.random = new Random();
    super.setOrientation(orientation);
  }

  protected final void paintFrame(Graphics graphics, Image image, long time)
  {
    int dx = 0;
    int dy = 0;
    int orientation = super.getOrientation();
    if (orientation != 2)
      dx = this.random.nextInt(2 * this.intensity + 1) - this.intensity;
    if (orientation != 1)
      dy = this.random.nextInt(2 * this.intensity + 1) - this.intensity;
    graphics.translate(dx, dy);
    graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Undo the shift so later drawing uses the original origin.
    graphics.translate(-dx, -dy);
  }
}
