/*
 * Paints a rectangular background in one of three modes: a plain source image, a fill with nested
 * one-pixel borders from an int color array, or nine sub-images laid out as corners, edges and a
 * tiled middle. The constructors and setters fill sourceImage, colors or pieces. drawNinePatch
 * picks the mode by which of these are null: pieces win over colors, and colors win over the plain
 * image. paintFor wraps drawNinePatch with a per-widget offscreen cache kept on the Widget itself.
 * callMethod exposes copying, getters and setters to scripts by method name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NinePatch extends BaseInterpreter {
  /**
   * Whole image, used by the plain mode and, when its height equals the drawn height, by the
   * stretched path in drawNinePatch.
   */
  protected Image sourceImage;
  /**
   * Nine pieces in clockwise order from the top middle: 0 top middle, 1 top right, 2 middle right,
   * 3 bottom right, 4 bottom middle, 5 bottom left, 6 middle left, 7 top left, 8 center, as cut by
   * the splitting constructor.
   */
  protected Image[] pieces;
  /**
   * Entry 0 is the fill color, and each later entry k is a border rectangle inset by k-1 pixels;
   * an entry is drawn only when its top byte is zero.
   */
  protected int[] colors;

  /**
   * Leaves every source null, so drawNinePatch draws nothing until a setter supplies one.
   */
  public NinePatch() {
    pieces = null;
    colors = null;
  }

  /**
   * Keeps its own copy of values, so later changes to the caller's array do not reach this patch.
   */
  public NinePatch(int[] values) {
    colors = new int[values.length];
    System.arraycopy(values, 0, colors, 0, values.length);
    pieces = null;
  }

  /**
   * Requires exactly nine pieces in the order of the pieces field; with size 0 they keep their own
   * size, otherwise each is rescaled as in setImage.
   */
  public NinePatch(Image[] images, int size) {
    colors = null;
    if (images.length != 9)
      throw new IllegalArgumentException();
    pieces = new Image[9];
    System.arraycopy(images, 0, pieces, 0, 9);
    if (size == 0)
      return;
    for (int k = 0; k < 9; k++) {
      // Size is passed as the width, with a height scaled by the same ratio: a 20x10 piece with
      // size 40 gets height 40/20*10 = 20.
      pieces[k] = ImageUtil.resizeImage(pieces[k], size, (int)((float)size / pieces[k].getWidth() * pieces[k].getHeight()), 0);
    }
  }

  /**
   * Cuts the image into thirds, then rescales every piece through setImage with the same size.
   */
  public NinePatch(Image image, int size) {
    this(image, true);
    for (int k = 0; k < 9; k++)
      setImage(k, pieces[k], size);
  }

  /**
   * When split is false only sourceImage is set and pieces stays null, so the patch draws the
   * image as it is.
   */
  public NinePatch(Image image, boolean split)
  {
    colors = null;
    sourceImage = image;
    if (split) {
      // Integer division drops any remainder: a 31x31 image gives 10x10 pieces, and its last
      // column and row are never used.
      int pieceWidth = image.getWidth() / 3;
      int pieceHeight = image.getHeight() / 3;
      int x = 0;
      int y = 0;
      pieces = new Image[9];
      for (int index = 0; index < 9; index++) {
        switch (index) {
        case 0:
          x = pieceWidth;
          y = 0;
          break;
        case 1:
          x = 2 * pieceWidth;
          y = 0;
          break;
        case 2:
          x = 2 * pieceWidth;
          y = pieceHeight;
          break;
        case 3:
          x = 2 * pieceWidth;
          y = 2 * pieceHeight;
          break;
        case 4:
          x = pieceWidth;
          y = 2 * pieceHeight;
          break;
        case 5:
          x = 0;
          y = 2 * pieceHeight;
          break;
        case 6:
          x = 0;
          y = pieceHeight;
          break;
        case 7:
          x = 0;
          y = 0;
          break;
        case 8:
          x = pieceWidth;
          y = pieceHeight;
        }
        // Each case picks the piece's top-left corner in the grid; for a 30x30 image, index 3 is
        // cut at (20, 20) and index 8 at (10, 10).
        pieces[index] = Image.createImage(image, x, y, pieceWidth, pieceHeight, 0);
      }
    }
  }

  /**
   * Shallow copy: the new patch shares the same pieces and colors arrays when they exist, so
   * setColor or setImage on either patch changes both.
   */
  public final Object copy() {
    NinePatch copy = new NinePatch();
    copy.pieces = pieces;
    copy.colors = colors;
    copy.sourceImage = sourceImage;
    return copy;
  }

  /**
   * Widgets that are not loaded are drawn directly every time; loaded widgets go through the cache
   * held in their cachedImage, hitX, hitY and cacheKey fields.
   */
  public final void paintFor(Widget item, Graphics graphics) {
    if (!item.isLoaded()) {
      drawNinePatch(graphics, (int)item.getRight(), (int)item.getBottom());
      return;
    }
    // the cached image is rebuilt a few frames after the size changed
    if ((item.getRight() != item.hitX) || (item.getBottom() != item.hitY) || ((item.cacheKey == 0) && (item.cachedImage == null))) {
      item.hitX = (int)item.getRight();
      item.hitY = (int)item.getBottom();
      item.cachedImage = null;
      item.cacheKey = 4;
    }
    // The offscreen image is built only when the countdown reaches zero and both sizes are
    // positive; with a zero size the countdown ends without an image, and the check above restarts
    // it on the next paint.
    if ((item.cacheKey != 0) && (--item.cacheKey == 0) && (item.getRight() > 0.0F) && (item.getBottom() > 0.0F)) {
      int width = (int)item.getRight();
      int height = (int)item.getBottom();
      Image image = Image.createImage(width, height);
      drawNinePatch(image.getGraphics(), width, height);
      item.cachedImage = image;
    }
    // Until the cache exists, the patch is drawn straight into graphics on every paint.
    if (item.cachedImage == null) {
      drawNinePatch(graphics, (int)item.getRight(), (int)item.getBottom());
    }
    else
      graphics.drawImage(item.cachedImage, 0, 0, 0);
  }

  /**
   * width and height give the size of the area, drawn from the origin of graphics.
   */
  protected void drawNinePatch(Graphics graphics, int width, int height)
  {
    if (pieces == null) {
      if (colors == null) {
        if (sourceImage != null)
          graphics.drawImage(sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      else {
        // For example, colors {0x00FFFFFF, 0x00E0E0E0} fill the area with the first color and then
        // outline it with the second.
        if ((colors[0] & 0xFF000000) == 0) {
          graphics.setColor(colors[0]);
          graphics.fillRect(0, 0, width, height);
        }
        for (int border = 0; border < colors.length - 1; border++)
          if ((colors[(border + 1)] & 0xFF000000) == 0) {
            graphics.setColor(colors[(border + 1)]);
            // Each border sits one pixel further in than the last: border 1 of a 50x20 area is
            // drawRect(1, 1, 47, 17).
            graphics.drawRect(border, border, width - (border << 1) - 1, height - (border << 1) - 1);
          }
      }
    }
    else
    {
      // The caller's clip is saved so each step below can narrow it, and the corners can be drawn
      // with it restored.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Nothing is visible when the clip is empty, so no piece is drawn.
      if ((clipWidth == 0) && (clipHeight == 0)) {
        return;
      }
      // The center and the horizontal edges are clipped short of the right and bottom edge pieces:
      // with width 100, height 50, clip (0, 0, 100, 50) and 10-pixel pieces, innerWidth is 90 and
      // innerHeight is 40.
      int innerWidth = width - pieces[2].getWidth() - clipX;
      if (innerWidth >= clipWidth) innerWidth = clipWidth;
      int innerHeight = height - pieces[4].getHeight() - clipY;
      if (innerHeight >= clipHeight) innerHeight = clipHeight;
      graphics.setClip(clipX, clipY, innerWidth, innerHeight);
      // Tiled path, used when there is no source image or the area height differs from the source
      // height.
      if ((sourceImage == null) || (height != sourceImage.getHeight())) {
        // The center is tiled only when there is room between the top and bottom pieces; in the
        // example above it fills x 10 to 80 and y 10 to 30 in 10-pixel steps.
        if (height > pieces[0].getHeight() + pieces[4].getHeight()) {
          int right = width - pieces[2].getWidth();
          int stepX = pieces[8].getWidth();
          int bottom = height - pieces[4].getHeight();
          int stepY = pieces[8].getHeight();
          for (int x = pieces[6].getWidth(); x < right; x += stepX)
            for (int y = pieces[0].getHeight(); y < bottom; y += stepY)
              graphics.drawImage(pieces[8], x, y, 0);
        }
      }
      if ((sourceImage == null) || (height != sourceImage.getHeight())) {
        // Top and bottom edges repeat across the inner width, starting after the center piece's
        // width; the clip keeps the full height so the bottom row stays visible.
        graphics.setClip(clipX, clipY, innerWidth, clipHeight);
        int limit = graphics.getClipWidth();
        int stepX = pieces[4].getWidth();
        int bottomY = height - pieces[4].getHeight();
        for (int x = pieces[8].getWidth(); x <= limit; x += stepX) {
          graphics.drawImage(pieces[0], x, 0, 0);
          graphics.drawImage(pieces[4], x, bottomY, 0);
        }
      }
      else if ((sourceImage != null) && (height == sourceImage.getHeight()))
      {
        // Stretched path: the source's middle column is repeated by drawing the whole image
        // shifted left by the left piece's width, clipped to one center-width slice; the last
        // slice is cut to what remains before the right edge.
        for (int x = pieces[6].getWidth(); x <= width - pieces[6].getWidth(); 
          x += pieces[8].getWidth()) {
          graphics.setClip(x, clipY, x + pieces[8].getWidth() > width - pieces[6].getWidth() ? width - pieces[6].getWidth() - x : pieces[8].getWidth(), height);

          graphics.drawImage(sourceImage, x - pieces[6].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
      }


      if ((sourceImage == null) || (height != sourceImage.getHeight()))
      {
        // Left and right edges repeat down the inner height, from below the top-left corner to the
        // top of the bottom-left corner.
        if (height > pieces[0].getHeight() + pieces[4].getHeight()) {
          graphics.setClip(clipX, clipY, clipWidth, innerHeight);
          int stepY = pieces[2].getHeight();
          int rightX = width - pieces[2].getWidth();
          int limit = height - pieces[5].getHeight();
          for (int y = pieces[7].getHeight(); y <= limit; y += stepY) {
            graphics.drawImage(pieces[6], 0, y, 0);
            graphics.drawImage(pieces[2], rightX, y, 0);
          }
        }
      }
      if ((sourceImage != null) && (height == sourceImage.getHeight())) {
        if ((sourceImage != null) && (height == sourceImage.getHeight()))
        {
          // The left and right thirds of the source image are drawn through narrow clips, then the
          // caller's clip is restored.
          graphics.setClip(clipX, clipY, pieces[7].getWidth(), height);
          graphics.drawImage(sourceImage, clipX, 0, Graphics.TOP | Graphics.LEFT);

          graphics.setClip(clipX + (width - pieces[1].getWidth()), clipY, pieces[1].getWidth(), height);

          graphics.drawImage(sourceImage, clipX + width - sourceImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
      }
      else {
        // Corners are drawn last with the full clip, on top of the tiled edges.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(pieces[7], 0, 0, 0);
        graphics.drawImage(pieces[1], width - pieces[1].getWidth(), 0, 0);
        graphics.drawImage(pieces[3], width - pieces[3].getWidth(), height - pieces[3].getHeight(), 0);

        graphics.drawImage(pieces[5], 0, height - pieces[5].getHeight(), 0);
      }
    }
  }

  /**
   * With useSource, returns the width of sourceImage, which must then be set; otherwise returns
   * the top middle piece's width, or 0 with no pieces.
   */
  public final int measureWidth(boolean useSource)
  {
    if (useSource)
      return sourceImage.getWidth();
    if (pieces == null) {
      return 0;
    }
    return pieces[0].getWidth();
  }

  public final int[] getColors()
  {
    return colors;
  }

  /**
   * Allocates four zeroed colors on first use; zeroed entries have a zero top byte, so they are
   * drawn. An index outside the array throws ArrayIndexOutOfBoundsException.
   */
  public final void setColor(int index, int color) {
    if (colors == null) {
      colors = new int[4];
    }
    colors[index] = color;
  }

  /**
   * With split false only sourceImage changes, and existing pieces and colors stay in use; with
   * split true colors are cleared and the pieces are cut again.
   */
  private void setSource(Image image, boolean split)
  {
    sourceImage = image;
    if (split) {
      colors = null;
      int pieceWidth = image.getWidth() / 3;
      int pieceHeight = image.getHeight() / 3;
      int x = 0;
      int y = 0;
      pieces = new Image[9];
      for (int index = 0; index < 9; index++) {
        switch (index) {
        case 0:
          x = pieceWidth;
          y = 0;
          break;
        case 1:
          x = 2 * pieceWidth;
          y = 0;
          break;
        case 2:
          x = 2 * pieceWidth;
          y = pieceHeight;
          break;
        case 3:
          x = 2 * pieceWidth;
          y = 2 * pieceHeight;
          break;
        case 4:
          x = pieceWidth;
          y = 2 * pieceHeight;
          break;
        case 5:
          x = 0;
          y = 2 * pieceHeight;
          break;
        case 6:
          x = 0;
          y = pieceHeight;
          break;
        case 7:
          x = 0;
          y = 0;
          break;
        case 8:
          x = pieceWidth;
          y = pieceHeight;
        }
        pieces[index] = Image.createImage(image, x, y, pieceWidth, pieceHeight, 0);
      }
    }
  }

  /**
   * Allocates the nine-slot array on first use and leaves the other slots null; drawNinePatch
   * reads pieces 0 to 8, so all must be set before drawing. A nonzero size rescales as in the
   * array constructor.
   */
  public final void setImage(int index, Image image, int size)
  {
    if (pieces == null)
      pieces = new Image[9];
    pieces[index] = image;
    if (size != 0) {
      pieces[index] = ImageUtil.resizeImage(pieces[index], size, (int)((float)size / pieces[index].getWidth() * pieces[index].getHeight()), 0);
    }
  }

  /**
   * Script calls are matched by comparing the hash code of name with that of each method name;
   * branches that only set state return null.
   */
  public final Object callMethod(String name, Object[] args, ScriptContext context) {
    switch (name.hashCode()) {
    case 94756189:
      return copy(); }
    if (name.hashCode() == "copy".hashCode())
    {
      // Fills the NinePatch given in args[0]. Its source image is shared, while pieces and colors
      // get new arrays, each piece passed through Image.createImage. A null array here leaves the
      // target's own array in place.
      NinePatch target = (NinePatch)args[0];
      target.sourceImage = sourceImage;
      if (pieces != null) {
        target.pieces = new Image[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
          target.pieces[i] = Image.createImage(pieces[i]);
        }
      }
      if (colors != null) {
        target.colors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
          target.colors[i] = colors[i];
        }
      }
      return null; }
    if (name.hashCode() == "getColors".hashCode())
    {
      return colors; }
    if (name.hashCode() == "getImage".hashCode())
    {
      int index = ((Integer)args[0]).intValue();

      // An out-of-range index or a missing pieces array gives null rather than an exception.
      if ((pieces == null) || (index < 0) || (index >= pieces.length))
        return null;
      return pieces[index]; }
    if (name.hashCode() == "getImageHeight".hashCode())
    {
      boolean useSource = ((Boolean)args[0]).booleanValue();

      // Height counterpart of measureWidth: the source height, the top middle piece's height, or
      // 0.
      return new Integer(useSource ? sourceImage.getHeight() : pieces == null ? 0 : pieces[0].getHeight()); }
    if (name.hashCode() == "getImageWidth".hashCode())
    {
      return new Integer(measureWidth(((Boolean)args[0]).booleanValue())); }
    if (name.hashCode() == "getSourceImage".hashCode())
    {
      return sourceImage; }
    if (name.hashCode() == "setColor".hashCode())
    {
      setColor(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue()); }
    else if (name.hashCode() == "setImage".hashCode())
    {
      setImage(((Integer)args[0]).intValue(), (Image)args[1], ((Integer)args[2]).intValue()); }
    else if (name.hashCode() == "setSourceImage".hashCode())
    {
      setSource((Image)args[0], ((Boolean)args[1]).booleanValue());
    }
    return null;
  }
}
