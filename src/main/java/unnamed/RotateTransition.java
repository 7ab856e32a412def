/*
 * Transition that draws the image offset along a spiral. As progress goes from 0 to 100, the
 * radius grows to extent pixels while the angle sweeps one full turn in radians.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotateTransition extends Transition {
    private int extent = 0;
    private boolean clockwise = true;

    public RotateTransition(int turn, int extent, int fxType, boolean clockwise) {
        this.clockwise = clockwise;
        super.setFxType(fxType);
        super.checkFxType(0);
        this.clockwise = turn > 0;
        this.extent = extent;
    }

    protected final void paintFrame(Graphics graphics, Image image, long elapsed) {
        double fullTurn = 6.283185307179586D * (this.clockwise ? 1 : -1);
        int progress = super.getProgress(elapsed);
        // Example: extent 40 at progress 25 gives radius 10 and a quarter turn, so a clockwise
        // frame draws at about (0, 10).
        int radius = this.extent * progress / 100;
        double angle = fullTurn * progress / 100.0D;
        graphics.drawImage(image, (int)(Math.cos(angle) * radius), (int)(Math.sin(angle) * radius) * (this.clockwise ? 1 : -1), Graphics.TOP | Graphics.LEFT);
    }
}
