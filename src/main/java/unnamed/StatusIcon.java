package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon extends CheckBox
{
	public StatusIcon(float sizeX, float sizeY, float stemX, float stemY, String txt, CommandListener st, int stringIndex)
	{
		super(sizeX, sizeY, stemX, stemY, txt, st, stringIndex);
	}

	public final void paint(Graphics g, Container parent)
	{
		super.paint(g, parent);
		NinePatch np[] = styles2;
		if(!hasFocus())
			np = focusedStyles;
		int i = checked ? 0 : 1;
		int y = (int)getBottom() / 2 - 5;
		int x = 4;
		if(getText().equals(""))
			x = (int)getRight() / 2 - 5;
		g.translate(x, y);
		np[i].drawNinePatch(g, 10, 10);
		g.translate(-x, -y);
	}
}
