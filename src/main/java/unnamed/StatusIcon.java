/*
 * Checkbox that paints a 10x10 state mark over the normal checkbox, with dark styles when focused
 * and light ones otherwise, using entry 0 when checked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon extends CheckBox
{
	public StatusIcon(float x, float y, float width, float height, String text, CommandListener listener, int mode)
	{
		super(x, y, width, height, text, listener, mode);
	}

	public final void paint(Graphics g, Container parent)
	{
		super.paint(g, parent);
		NinePatch np[] = darkMarkStyles;
		if(!hasFocus())
			np = lightMarkStyles;
		int i = checked ? 0 : 1;
		int y = (int)getBottom() / 2 - 5;
		int x = 4;
		// Without a label the mark is centred horizontally instead of sitting 4 pixels from the
		// left.
		if(getText().equals(""))
			x = (int)getRight() / 2 - 5;
		g.translate(x, y);
		np[i].drawNinePatch(g, 10, 10);
		g.translate(-x, -y);
	}
}
