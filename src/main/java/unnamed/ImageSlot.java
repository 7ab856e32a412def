/*
 * Holds an image together with an integer index in two public fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageSlot {
    public Image image;

    public int index;

    public ImageSlot(Image image, int index) {
    	this.image = image;
    	this.index = index;
    }
}
