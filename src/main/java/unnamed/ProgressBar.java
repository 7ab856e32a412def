/*
 * Draws a horizontal bar whose filled share follows a clamped value between min and max: paint
 * draws the track over the full width, then clips to the fill width and draws the fill, each from
 * three images or a plain fallback when one is missing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Horizontal progress bar: a track and a fill, each drawn from a left, a tiled middle and a right image.
public final class ProgressBar extends Widget {
    private int min, max, value;
    private Image[] track = new Image[3];
    private Image[] fill = new Image[3];

    public ProgressBar(float x, float y, float width, float height, int min, int max, int value) {
        super(x, y, width, height, false);
        setFocusable(false);
        this.min = min;
        this.max = max;
        // Runs after min and max are set, since it clamps against them.
        setProgress(value);
    }

    public final void setImages(Image trackLeft, Image trackMiddle, Image trackRight,
                                Image fillLeft, Image fillMiddle, Image fillRight) {
        this.track = new Image[] { trackLeft, trackMiddle, trackRight };
        this.fill = new Image[] { fillLeft, fillMiddle, fillRight };
    }

    public final int getProgress() {
        return this.value;
    }

    public final void setProgress(int value) {
        // If min exceeds max, every value ends up as max.
        if (value < this.min) value = this.min;
        if (value > this.max) value = this.max;
        this.value = value;
    }

    // width of the filled part for the current value
    final int getFillWidth() {
        if (this.max <= this.min)
            return 0;
        // Multiplies before dividing to keep precision: width 100, range 0 to 200, value 50 gives
        // 100*50/200 = 25.
        return (int) getRight() * (this.value - this.min) / (this.max - this.min);
    }

    protected final void paint(Graphics g, Container c) {
        int w = (int) getRight();
        int h = (int) getBottom();
        int fillWidth = getFillWidth();
        if (!paintStrip(g, this.track, w, h)) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            g.setColor(0xc6c6c6);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        if (fillWidth <= 0)
            return;
        // The clip is saved and restored after the fill, because clipRect only narrows it.
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(0, 0, fillWidth, h);
        if (!paintStrip(g, this.fill, fillWidth, h)) {
            g.setColor(0xe10074);
            // Inset by one pixel on each side to stay inside the track border.
            g.fillRect(1, 1, fillWidth - 2, h - 2);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // draws left and right ends and tiles the middle image between them; false when an image is missing
    private static boolean paintStrip(Graphics g, Image[] images, int w, int h) {
        if (images[0] == null || images[1] == null || images[2] == null)
            return false;
        // Each piece is centred vertically by the middle image's height.
        int y = (h - images[1].getHeight()) / 2;
        int right = w - images[2].getWidth();
        // Tiles start after the left end and stop before the right end; the ends are drawn last so
        // they cover any tile overlap.
        for (int x = images[0].getWidth(); x < right; x += images[1].getWidth())
            g.drawImage(images[1], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[0], 0, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[2], right, y, Graphics.TOP | Graphics.LEFT);
        return true;
    }
}
