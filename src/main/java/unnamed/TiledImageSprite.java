package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** sprite based on a tiled image. */
public class TiledImageSprite extends Widget {
    private Image image = null;
	private int originX;
	private int originY;
	private int columns = 1;
	private int frameIndex = 0;
	private int rows = 1;
	private int alignment = 0;

    public final Object callMethod(final String name, final Object[] $, final ScriptContext $environment) {
        final TiledImageSprite $self = this;
        // dispatches script calls by the hash code of the method name
        switch (name.hashCode()) {
        	case 1395026457: $self.image = (Image)$[0]; break; 
        	case 1956138917: return $self.image; 
        	case -994335636: $self.alignment = ((Integer)$[0]).intValue(); break; 
        	case -1768466848: return new Integer($self.alignment); 
        	case 3169218: return new Integer((int)$self.getLeft()); 
        	case 1407839876: $self.setRight((float)((Integer)$[0]).intValue()); break; 
        	case 1968952336: return new Integer((int)$self.getRight()); 
        	case 260368425: $self.setBottom(((Integer)$[0]).intValue()); break; 
        	case 474985501: return new Integer((int)$self.getBottom()); 
        	case 3526710: $self.setLeft((float)((Integer)$[0]).intValue()); break; 
        	case 3526711: $self.setTop(((Integer)$[0]).intValue()); break; 
        	case 3169219: return new Integer((int)$self.getTop()); 
        	case -1770504817: $self.setFrame(((Integer)$[0]).intValue()); break; 
        	case -1681924989: return new Integer($self.frameIndex); 
        	case -195196603: $self.columns = ((Integer)$[0]).intValue(); break; 
        	case -1105949127: return new Integer($self.columns); 
        }
        return super.callMethod(name, $, $environment);
    }

    public TiledImageSprite(final float width, final float height, final float left, final float top, final Image image, final boolean autoFocusable) {
        super(width, height, left, top, autoFocusable);
        this.image = ImageUtil.resizeImage(image, (int)left, (int)top, 1);
        setFocusable(false);
    }

    public TiledImageSprite(final float width, final float height, final float left, final float top, final Image image, final int columns, final boolean autoFocusable) {
        super(width, height, left, top, autoFocusable);

        if(left * columns != image.getWidth()){
            float ratio = left * columns / (float)image.getWidth();
            int w = (int)(image.getWidth() * ratio);
            int h = (int)(image.getHeight() * ratio);
            
            this.image = ImageUtil.resizeImage(image, w, h, 1);
        }
        else{
            this.image = image;
        }

        this.columns = columns;
        this.rows = (int)(Math.ceil(this.image.getHeight() / top));

        setFocusable(false);
    }

    protected final void paint(final Graphics g, final Container container) {
        int clip_x = g.getClipX();
        int clip_y = g.getClipY();
        int clip_width = g.getClipWidth();
        int clip_height = g.getClipHeight();

        if(image == null){
            return;
        }

        // places the frame inside the widget according to the alignment code
        switch(alignment){
            case 3:
                originX = (int)(getRight() - image.getWidth() / columns) / 2;
                originY = (int)(getBottom() - image.getHeight() / rows) / 2;
                break;
            case 6:
                originX = 0;
                originY = (int)(getBottom() - image.getHeight() / rows) / 2;
                break;
            case 10:
                originX = (int)(getRight() - image.getWidth() / columns);
                originY = (int)(getBottom() - image.getHeight() / rows) / 2;
                break;
            case 17:
                originX = (int)(getRight() - image.getWidth() / columns) / 2;
                break;
            case 24:
                originX = (int)(getRight() - image.getWidth() / columns);
                break;
            case 33:
                originX = (int)(getRight() - image.getWidth() / columns) / 2;
                originY = (int)(getBottom() - image.getHeight() / rows);
                break;
            case 36:
                originX = 0;
                originY = (int)(getBottom() - image.getHeight() / rows);
                break;
            case 40:
                originX = (int)(getRight() - image.getWidth() / columns);
                originY = (int)(getBottom() - image.getHeight() / rows);
                break;
            default:
                break;
        }

        if(originX > clip_x && originX < clip_x + clip_width){
            clip_x = originX;
        }

        if(originY > clip_y && originY < clip_y + clip_height){
            clip_y = originY;
        }

        if(image.getWidth() / (columns) < clip_width){
            clip_width = image.getWidth() / (columns);
        }

        if(image.getHeight() / (rows) < clip_height){
            clip_height = image.getHeight() / (rows);
        }

        g.clipRect(clip_x, clip_y, clip_width, clip_height);

        g.drawImage(image, (int)(originX - frameIndex % columns * getRight()), 
                           (int)(originY - frameIndex / columns * getBottom()), 0);
        
        super.paint(g, container);
    }

    public final void setFrame(final int frame)
    {
        frameIndex = frame % (columns * rows);
        if (frameIndex < 0)
        {
            frameIndex += columns * rows;
        }
    }
}
