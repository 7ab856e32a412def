/*
 * Draws one image inside a widget's area, placed by an anchor-style alignment code, either
 * directly or through a Transition that paints the image itself. Scripts change the alignment,
 * image and transition through callMethod, and paint reads those fields on every call, so a change
 * shows on the next repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlignedImageLayer extends Widget{
	
	private Transition transition = null;
	private Image image = null;	
	private int alignment = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;

	public AlignedImageLayer(int l, int t, int w, int h, Image image) {
		super(l, t, w, h, false);
		this.image = image;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
	}

	public AlignedImageLayer(int l, int t, int w, int h, Image image, Transition transition) {
		this(l, t, w, h, image);
		this.transition = transition;
	}	

	/**
	 * Sizes the widget to the image and places it at the origin; as in the other constructors,
	 * image must be non-null here.
	 */
	public AlignedImageLayer(Image image, Transition transition) {
		this(0, 0, image.getWidth(), image.getHeight(), image);
		this.transition = transition;
	}

	protected final void paint(Graphics g, Container container) {
		// get drawing origin
		int drawOriginX = 0;
		int drawOriginY = 0;
		
        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipWidth = g.getClipWidth();
        int saveClipHeight = g.getClipHeight();		
		
		if(this.image == null) {
			return;
		}

		// Each case combines Graphics anchor constants. For a centred axis the origin is half the
		// free space, so getRight() 240 and an image 100 wide give x = (240 - 100) / 2 = 70. Any
		// code not listed, including the default 0, leaves the origin at 0, 0.
		switch(alignment) {
			case Graphics.HCENTER | Graphics.TOP:
				drawOriginX = (int)(this.getRight() - this.image.getWidth()) / 2;
				drawOriginY = 0;				
				break;

			case Graphics.RIGHT | Graphics.TOP:
				drawOriginX = (int)(this.getRight() - this.image.getWidth());
				drawOriginY = 0;				
				break;

			case Graphics.VCENTER | Graphics.LEFT:
				drawOriginX = 0;
				drawOriginY = (int)(this.getBottom() - this.image.getHeight()) / 2;		
				break;

			case Graphics.HCENTER | Graphics.VCENTER:
				drawOriginX = (int)(this.getRight() - this.image.getWidth()) / 2;
				drawOriginY = (int)(this.getBottom() - this.image.getHeight()) / 2;
				break;

			case Graphics.RIGHT | Graphics.VCENTER:
				drawOriginX = (int)(this.getRight() - this.image.getWidth());
				drawOriginY = (int)(this.getBottom() - this.image.getHeight()) / 2;
				break;

			case Graphics.BOTTOM | Graphics.LEFT:
				drawOriginX = 0;
				drawOriginY = (int)(this.getBottom() - this.image.getHeight());
				break;

			case Graphics.HCENTER | Graphics.BOTTOM:
				drawOriginX = (int)(this.getRight() - this.image.getWidth()) / 2;
				drawOriginY = (int)(this.getBottom() - this.image.getHeight());
				break;

			case Graphics.RIGHT | Graphics.BOTTOM:
				drawOriginX = (int)(this.getRight() - this.image.getWidth());
				drawOriginY = (int)(this.getBottom() - this.image.getHeight());
				break;
		}
		
		// When the origin lies strictly inside the current clip, the clip's left or top edge moves
		// to it while width and height stay. clipRect then intersects this with the existing clip,
		// so the drawing area can only shrink.
		if(drawOriginX > saveClipX && 
				drawOriginX < saveClipX + saveClipWidth)
			saveClipX = drawOriginX;
		if(drawOriginY > saveClipY && 
				drawOriginY < saveClipY + saveClipHeight)
			saveClipY = drawOriginY;
		
		g.clipRect(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
		if(transition ==  null) {
			g.drawImage(image, drawOriginX, drawOriginY, 0);
			return;
		}
		
		// The clip is saved after clipRect so that any clip the transition sets is undone
		// afterwards. The translation lets the transition paint in image-local coordinates
		// starting at 0, 0.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();		
		
		g.translate(drawOriginX, drawOriginY);
		transition.paint(g, image);
		g.translate(-drawOriginX, -drawOriginY);
		g.setClip(clipX, clipY, clipWidth, clipHeight);			
	}	

	/**
	 * Script calls are matched on the hash of the method name. Setter cases break out of the
	 * switch and still reach the superclass, while getters return directly. The cases that start
	 * the transition or ask whether it has finished need a non-null transition.
	 */
	public final Object callMethod(String name, Object[] args, ScriptContext context) {
		switch(name.hashCode()) {
			case -994335636:
				alignment = ((Integer)args[0]).intValue();
				break;
			case -1768466848:
				return new Integer(alignment);
			case 98245320:
				return transition;
			case 1956138917:
				return image;
			case 1395026457:
				image = (Image)args[0];
				break;
			case 109757538:
				transition.start(((Integer)args[0]).intValue());
				break;
			case 109327572:
				transition = (Transition)args[0];
				break;
			case 2058057648:
				return new Boolean(transition.isFinished());
		}		
		return super.callMethod(name, args, context);
	}

}
