/*
 * Draws a button whose text may scroll and which may carry an icon or one frame of a sprite sheet.
 * The constructors load or take an image and size it. paint picks a visual state, draws the slot
 * background and the text beside the image span, then clips to one columns-by-rows cell of the
 * image and shifts the sheet so the current frame shows. setFrame, setAlignment and setImage
 * change what the next paint draws, and callMethod lets scripts reach them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ContactButton extends ScrollingLabel {
    private int imageSize;
    Image image = null;

    int columns = 1;
    int frame = 0;
    int rows = 1;
    int imageX = 0;
    int imageY = 0;
    int alignment = Graphics.HCENTER | Graphics.VCENTER;
    int imageSpan = 0;

    public ContactButton(float x, float y, float width, float height, String label,CommandListener listener,int mode,Object image,int imageHeight, FileHelper fileHelper) {
        super (x, y, width, height, label,listener,mode);
        boolean isImage = false;
        if (image != null) {
            // isImage is false exactly when a String is an instance of the argument's class, so a
            // String argument takes the file-loading path, while an Image argument is cast
            // directly.
            isImage = !image.getClass().isInstance(new String());
            GameScreen.logStream.println("ContactButton-is image-" + String.valueOf(isImage) + "-" + image.getClass().getName());
        }

        if (image != null && !isImage && ((String)image).compareTo("") != 0) {

            GameScreen.logStream.println("ContactButton - object to string cast");

            this.image = fileHelper.loadImage((String)image);
            // A positive imageHeight only shrinks images taller than it, to a square of that size;
            // -1 scales to a square two thirds of getBottom(), so 60 gives 40 by 40; any other
            // value keeps the loaded size.
            if (this.image != null && imageHeight > 0 && this.image.getHeight() > imageHeight) {
                this.image = ImageUtil.resizeImage(this.image, imageHeight, imageHeight, 1);
            }
            else if (imageHeight == -1 && this.image != null) {
                this.image = ImageUtil.resizeImage(this.image, (int)(getBottom()*2)/3, (int)(getBottom()*2)/3, 1);
            }

        }
        else if (image != null && isImage) {

            GameScreen.logStream.println("ContactButton - object to image cast");
            this.image = (Image)image;
            if (this.image != null && imageHeight > 0 && this.image.getHeight() > imageHeight) {
                this.image = ImageUtil.resizeImage(this.image, imageHeight, imageHeight, 1);
            }
            else if (imageHeight == -1 && image != null) {
                this.image = ImageUtil.resizeImage(this.image, (int)(getBottom()*2)/3, (int)(getBottom()*2)/3, 1);
            }


        }
        imageSize = imageHeight;
    }

    public ContactButton(float x, float y, float width, float height, String label,CommandListener listener,int mode,Image image,int imageHeight, byte align) {
        super (x, y, width, height, label,listener,mode);
        // Same sizing rule as the other constructor; an image that is neither too tall nor marked
        // -1 is kept as passed.
        if (image != null && imageHeight > 0 && image.getHeight() > imageHeight) {
            this.image = ImageUtil.resizeImage(image, imageHeight, imageHeight, 1);
        }
        else if (imageHeight == -1 && image != null) {
            this.image = ImageUtil.resizeImage(image, (int)(getBottom()*2)/3, (int)(getBottom()*2)/3, 1);
        }
        else {
            this.image = image;
        }
        imageSize = imageHeight;
    }
    public ContactButton(float x, float y, float width, float height, String label,CommandListener listener,int mode,Image image,int frames) {
        // Sprite-sheet form: the mode passed in is replaced by -13, and image must not be null
        // because its width is read at once.
        super (x, y, width, height, label,listener,-13);
        // The sheet is scaled so its width is eight button widths, one per column; width 20 and an
        // image 80 wide give a factor of 2, so 160 pixels.
        if ((width*8) != image.getWidth()) {
          float resizeFactor = (float)(width*8)/image.getWidth();
          this.image = ImageUtil.resizeImage(image, (int)(image.getWidth()*resizeFactor), (int)(image.getHeight()*resizeFactor), 1);
        }
        else {
          this.image = image;
        }
        columns = 8;

        // Rows are the scaled height divided by the button height, rounded to nearest; a 100-pixel
        // sheet on a 48-pixel button gives 2.58, so 2 rows.
        rows = (int)(this.image.getHeight()/height+0.5);

    }

    public void paint(Graphics g, Container parent) {
        // 0 normal, 1 focused, 2 pressed, 3 disabled
        int state = 0;
        if (!isVisibleInTree()) {
            state = 3;
        }
        else if (clicked || (parent.getFocus() == this && parent.getKeyPressCount(this.fireKey) != 0)) {
            state = 2;
            clicked = false;
        }
        else if (parent.getFocus() == this) {
            state = 1;
        }

        if (getSlot(state) != null) {
            getSlot(state).paintFor(this, g);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        String text = getText() == null ? "" : getText();

        int width = getStyle(state).getTextWidth(text);
        // With no margin, padding comes from the slot: the length of its color array when it has
        // one, otherwise its measured width.
        int padding = margin;
        if(margin == 0 && getSlot(state) != null) {
          if(getSlot(state).getColors() != null) {
            padding = getSlot(state).getColors().length;
          }
          else {
            padding = getSlot(state).measureWidth(false);
          }
        }

        // imageSpan is the room reserved left of the text for the image plus one padding, and is 0
        // without an image.
        if (image != null) {
          imageSpan = image.getWidth()+padding;
        }
        else {
          imageSpan = 0;
        }

        // Scrolling happens only when the text is wider than the space left after both paddings
        // and the image span; text 150 wide in 100 pixels leaves 50 to scroll.
        if (width > getRight()-(padding<<1)-imageSpan && scrolling) {
            if (parent.getFocus() == this) {
                // While focused, the offset moves by scrollStep on each paint and the step flips
                // sign past the overflow or below zero, so the text bounces back and forth; losing
                // focus snaps it back to the start.
                scrollOffset += scrollStep;
                if (scrollOffset > width-(getRight()-(padding<<1)-imageSpan) && scrollStep > 0) {
                    scrollStep = -scrollStep;
                }
                else if (scrollOffset < 0 && scrollStep < 0) {
                    scrollStep = -scrollStep;
                }
            }
            else {
                scrollOffset = 0;
            }
            // The text is clipped to the area right of the image span, so scrolled characters do
            // not run over the icon.
            g.setClip(padding+imageSpan,0,(int)(getRight()-(padding<<1))-imageSpan,(int)getBottom());
            getStyle(state).drawAligned(g, text, -scrollOffset+((padding<<1)+imageSpan), 0, (int)getRight()-(imageSpan+(padding<<1)), (int)getBottom(), Graphics.LEFT | Graphics.VCENTER);
        }

        else {
            getStyle(state).drawAligned(g, text, padding+imageSpan, 0, (int)(getRight()-(padding<<1))-imageSpan, (int)getBottom(), getTextAlign());
        }
        if (image == null) {
          return;
        }

        // Positions are computed for one frame cell, width/columns by height/rows, not for the
        // whole sheet; an alignment outside these eight keeps the previous imageX and imageY.
        switch (alignment) {
          case Graphics.HCENTER | Graphics.VCENTER:
            imageX = (int)(getRight()-image.getWidth()/columns)/2;
            imageY = (int)(getBottom()-image.getHeight()/rows)/2;
            break;
          case Graphics.LEFT | Graphics.VCENTER:
            imageX = padding;
            imageY = (int)(getBottom()-image.getHeight()/rows)/2;
            break;
          case Graphics.RIGHT | Graphics.VCENTER:
            imageX = -padding+(int)(getRight()-image.getWidth()/columns);
            imageY = (int)(getBottom()-image.getHeight()/rows)/2;
            break;
          case Graphics.TOP | Graphics.HCENTER:
            imageX = (int)(getRight()-image.getWidth()/columns)/2;
            imageY = 0;
            break;
          case Graphics.TOP | Graphics.RIGHT:
            imageX = -padding+(int)(getRight()-image.getWidth()/columns);
            imageY = 0;
            break;
          case Graphics.BOTTOM | Graphics.HCENTER:
            imageX = (int)(getRight()-image.getWidth()/columns)/2;
            imageY = (int)(getBottom()-image.getHeight()/rows);
            break;
          case Graphics.BOTTOM | Graphics.LEFT:
            imageX = padding;
            imageY = (int)(getBottom()-image.getHeight()/rows);
            break;
          case Graphics.BOTTOM | Graphics.RIGHT:
            imageX = -padding+(int)(getRight()-image.getWidth()/columns);
            imageY = (int)(getBottom()-image.getHeight()/rows);
            break;
          default:
            break;
        }

        // The clip read before drawing the text is moved to start at the image position and shrunk
        // to one cell when those fall inside it, so only the current frame shows; the clip stays
        // narrowed after paint returns.
        if (imageX > clipX && imageX < clipX+clipWidth) {
          clipX = imageX;
        }
        if (imageY > clipY && imageY < clipY+clipHeight) {
          clipY = imageY;
        }
        if (image.getWidth()/columns < clipWidth) {
          clipWidth = image.getWidth()/columns;
        }
        if (image.getHeight()/rows < clipHeight) {
          clipHeight = image.getHeight()/rows;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Frame n sits in column n % columns and row n / columns, and the sheet is shifted left by
        // getRight() per column and up by getBottom() per row; frame 10 with 8 columns shifts by 2
        // widths and 1 height.
        g.drawImage(image, (int)(imageX - (frame%columns)*getRight()), (int)(imageY - (frame/columns)*getBottom()), 0);
    }


    /**
     * Wraps any frame number into 0 to columns*rows-1, negatives included; with 8 columns and 2
     * rows, 17 becomes 1 and -3 becomes 13.
     */
    public final void setFrame(int frame) {
        this.frame = frame%(columns*rows);
        if (this.frame < 0) {
          this.frame += columns*rows;
        }
    }

    public final void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public final int getImageSize() {
        return imageSize;
    }

    public final Image getImage() {
      return image;
  }

    /**
     * Applies the sizing rule stored in imageSize at construction, so a replacement image keeps
     * the original limit.
     */
    public final void setImage(Image image) {
      if (image != null && imageSize > 0 && image.getHeight() > imageSize) {
        image = ImageUtil.resizeImage(image, imageSize, imageSize, 1);
      }
      else if (imageSize == -1 && image != null) {
        image = ImageUtil.resizeImage(image, (int)(getBottom()*2)/3, (int)(getBottom()*2)/3, 1);
      }
      this.image = image;
    }

  public Object callMethod(String method, Object[] args, ScriptContext context) {
    // Dispatches on precomputed hash codes of method names. Cases that break rather than return
    // continue to super.callMethod with the same name and arguments, as do unmatched names.
    switch (method.hashCode()) {
      case 1395026457:
        setImage((Image)args[0]);
        break;
      case 1956138917:
        return image;
      case -1770504817:
        setFrame((Integer)args[0]);
        break;
      case -1681924989:
        return new Integer(frame);
      case -1105949127:
        return new Integer(columns);
      case -195196603:
        columns = (Integer)args[0];
        break;
      case -994335636:
        alignment = (Integer)args[0];
        break;
      case -1768466848:
        return new Integer(alignment);

    }
    return super.callMethod(method, args, context);
  }

}
