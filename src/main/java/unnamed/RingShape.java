package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RingShape extends NinePatch {

	public RingShape() {
		super();
	}

	public RingShape(NinePatch p) {
		super(p.getColors());
	}

	protected final void drawNinePatch(Graphics g, int w, int h) {
		if(pieces != null) {
			super.drawNinePatch(g, w, h);
			return;
		}

		if(colors == null)
			return;

		// the first color fills the ellipse, each further opaque color draws one ring inwards
		if((colors[0] & 0xff000000) == 0) {
			g.setColor(colors[0]);
			g.fillArc(0, 0, w, h , 0, 360);
		}

		// Ring i is inset i pixels on each side. With w 20, ring 2 starts at x 2 with width 15.
		for(int i = 0 ; i < colors.length-1 ; ++i) {
			if((colors[i+1] & 0xff000000) == 0) {
				g.setColor(colors[i+1]);
				g.drawArc(i, i, w - (i << 1) - 1, h - (i << 1) - 1, 0, 360);
			}
		}
	}

}
