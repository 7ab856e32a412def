/*
 * Shows one frame of an image that is laid out as a grid of equal frames. The grid constructor
 * scales the image so that the frame width matches the widget width, then derives the row count.
 * setFrame wraps a frame number into the grid. paint places the frame according to the alignment
 * code, clips to one frame and shifts the image so the chosen cell falls in the clip. Scripts
 * reach the image, alignment, bounds, frame and column count through callMethod.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** sprite based on a tiled image. */
public class TiledImageSprite extends Widget {
    private Image image = null;
	/**
	 * Top-left of the frame inside the widget. paint recomputes it for most alignments; otherwise
	 * it keeps the value from the previous paint, starting at 0.
	 */
	private int originX;
	private int originY;
	/**
	 * Grid width; scripts may change it, but rows is set only by the grid constructor.
	 */
	private int columns = 1;
	private int frameIndex = 0;
	private int rows = 1;
	private int alignment = 0;

    /**
     * Setters break and then also pass the call to super.callMethod; getters return at once. The
     * frame setter goes through setFrame so the value wraps, while the column setter leaves rows
     * unchanged.
     */
    public final Object callMethod(final String name, final Object[] args, final ScriptContext context) {
        // dispatches script calls by the hash code of the method name
        switch (name.hashCode()) {
        	case 1395026457: image = (Image)args[0]; break; 
        	case 1956138917: return image; 
        	case -994335636: alignment = ((Integer)args[0]).intValue(); break; 
        	case -1768466848: return new Integer(alignment); 
        	case 3169218: return new Integer((int)getLeft()); 
        	case 1407839876: setRight(((Integer)args[0]).intValue()); break; 
        	case 1968952336: return new Integer((int)getRight()); 
        	case 260368425: setBottom(((Integer)args[0]).intValue()); break; 
        	case 474985501: return new Integer((int)getBottom()); 
        	case 3526710: setLeft(((Integer)args[0]).intValue()); break; 
        	case 3526711: setTop(((Integer)args[0]).intValue()); break; 
        	case 3169219: return new Integer((int)getTop()); 
        	case -1770504817: setFrame(((Integer)args[0]).intValue()); break; 
        	case -1681924989: return new Integer(frameIndex); 
        	case -195196603: columns = ((Integer)args[0]).intValue(); break; 
        	case -1105949127: return new Integer(columns); 
        }
        return super.callMethod(name, args, context);
    }

    public TiledImageSprite(final float left, final float top, final float width, final float height, final Image image, final boolean autoFocusable) {
        super(left, top, width, height, autoFocusable);
        // Single-frame form: the image is resized to the widget's size and the grid stays 1 by 1.
        this.image = ImageUtil.resizeImage(image, (int)width, (int)height, 1);
        setFocusable(false);
    }

    public TiledImageSprite(final float left, final float top, final float width, final float height, final Image image, final int columns, final boolean autoFocusable) {
        super(left, top, width, height, autoFocusable);

        // Scales the image so that columns frames side by side span columns times the widget
        // width, keeping the aspect ratio. Example: width 20, 4 columns and a 160 by 40 image give
        // ratio 0.5 and an 80 by 20 image.
        if(width * columns != image.getWidth()){
            float ratio = width * columns / (float)image.getWidth();
            int w = (int)(image.getWidth() * ratio);
            int h = (int)(image.getHeight() * ratio);
            
            this.image = ImageUtil.resizeImage(image, w, h, 1);
        }
        else{
            this.image = image;
        }

        this.columns = columns;
        // Counts whole or partial frame heights: a 20 pixel high image over height 20 gives 1 row,
        // and a 30 pixel high one gives 2.
        this.rows = (int)(Math.ceil(this.image.getHeight() / height));

        setFocusable(false);
    }

    protected final void paint(final Graphics g, final Container container) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if(image == null){
            return;
        }

        // places the frame inside the widget according to the alignment code
        switch(alignment){
            // Frame size is the image width over columns and the image height over rows. Example:
            // right edge 40 and frame width 20 give originX (40 - 20) / 2 = 10.
            case Graphics.HCENTER | Graphics.VCENTER:
                originX = (int)(getRight() - image.getWidth() / columns) / 2;
                originY = (int)(getBottom() - image.getHeight() / rows) / 2;
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                originX = 0;
                originY = (int)(getBottom() - image.getHeight() / rows) / 2;
                break;
            case Graphics.RIGHT | Graphics.VCENTER:
                originX = (int)(getRight() - image.getWidth() / columns);
                originY = (int)(getBottom() - image.getHeight() / rows) / 2;
                break;
            // The top alignments set only originX and leave originY as it was last set.
            case Graphics.HCENTER | Graphics.TOP:
                originX = (int)(getRight() - image.getWidth() / columns) / 2;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                originX = (int)(getRight() - image.getWidth() / columns);
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                originX = (int)(getRight() - image.getWidth() / columns) / 2;
                originY = (int)(getBottom() - image.getHeight() / rows);
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                originX = 0;
                originY = (int)(getBottom() - image.getHeight() / rows);
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                originX = (int)(getRight() - image.getWidth() / columns);
                originY = (int)(getBottom() - image.getHeight() / rows);
                break;
            // Any other code, including the initial 0, keeps the stored origin.
            default:
                break;
        }

        // The clip moves to the frame origin only when that origin lies strictly inside the
        // current clip.
        if(originX > clipX && originX < clipX + clipWidth){
            clipX = originX;
        }

        if(originY > clipY && originY < clipY + clipHeight){
            clipY = originY;
        }

        // The clip is then capped to one frame's width and height; clipRect intersects it with the
        // existing clip.
        if(image.getWidth() / (columns) < clipWidth){
            clipWidth = image.getWidth() / (columns);
        }

        if(image.getHeight() / (rows) < clipHeight){
            clipHeight = image.getHeight() / (rows);
        }

        g.clipRect(clipX, clipY, clipWidth, clipHeight);

        // The image is shifted left and up by the frame's column and row times the widget's right
        // and bottom edges. Example: with 4 columns, frame 5 is column 1, row 1.
        g.drawImage(image, (int)(originX - frameIndex % columns * getRight()), 
                           (int)(originY - frameIndex / columns * getBottom()), 0);
        
        super.paint(g, container);
    }

    public final void setFrame(final int frame)
    {
        // Wraps the frame into 0 to columns times rows minus 1. Java's remainder keeps the sign,
        // so a negative result is moved up. Example: on a 4 by 2 grid, frame 9 gives 1 and frame
        // -1 gives 7.
        frameIndex = frame % (columns * rows);
        if (frameIndex < 0)
        {
            frameIndex += columns * rows;
        }
    }
}
