package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
	A Slider is similar in functionality to a scrollbar, although the interface is similar to a slider.
*/
public final class Slider extends Widget
{
	/**
	 * Shared templates; each slider takes copy() of every entry. getStyle and the
	 * default-thumb-style call hand out these shared entries themselves.
	 */
	private static final NinePatch[] STYLES_NORMAL;
	private static final NinePatch[] STYLES_ALT;
	private static NinePatch EMPTY_STYLE;

	private int min, max, value, step;
	private NinePatch[] thumbStyles = null;
	private NinePatch frameStyle = null;

	/** If enabled, draws a little frame around the slider. *//** Widget property */
	private boolean showFrame = true;

	static
	{
		STYLES_NORMAL = new NinePatch[]
		{
			/* 00 */ new NinePatch(new int[]{0xFFFFFF, 0, 0xC6C6C6, 0xC6C6C6}),
			/* 01 */ new NinePatch(new int[]{0xE10074, 0, 0xE10074, 0xE10074}),
			/* 10 */ new NinePatch(new int[]{0xE10074, 0, 0xC6C6C6}),
			/* 11 */ new NinePatch(new int[]{0xFFFFFF, 0x888888, 0xC6C6C6, 0xC6C6C6})
		};
		STYLES_ALT = new NinePatch[]
		{
			/* 00 */ new NinePatch(new int[]{0xFFFFFF, 0, 0xC6C6C6, 0xC6C6C6}),
			/* 01 */ new NinePatch(new int[]{0xE10074, 0, 0xE10074, 0xE10074}),
			/* 10 */ new NinePatch(new int[]{0xE10074, 0, 0xC6C6C6}),
			/* 11 */ new NinePatch(new int[]{0xFFFFFF, 0x888888, 0xC6C6C6, 0xC6C6C6})
		};

		// Holds three colours, enough for the frame check in paint, which needs more than two.
		EMPTY_STYLE = new NinePatch(new int[3]);
	}

	/**
		@param min[in]	The minimum value of the slider
		@param max[in]	The maximum value of the slider
		@param value[in]	The initial value of the slider
		@param listener[in]	A listener to handle Slider-specific events. It is invoked whenever the slider handles a key event. @see CommandListener
	*/
	public Slider(float x, float y, float width, float height, int min, int max, int value, CommandListener listener, int mode)
	{
		super(x, y, width, height, false);

		// paint uses slot 1 when focused and slot 0 otherwise; slots 2 and 3 are never picked
		// there.
		this.slots = new NinePatch[]{
			(NinePatch)STYLES_NORMAL[0].copy(),	/* unfocused */
			(NinePatch)STYLES_NORMAL[1].copy(),	/* focused */
			(NinePatch)STYLES_NORMAL[2].copy(),
			(NinePatch)STYLES_NORMAL[3].copy()
		};
		this.thumbStyles = new NinePatch[]{
			(NinePatch)STYLES_ALT[0].copy(),	/* unfocused */
			(NinePatch)STYLES_ALT[1].copy(),	/* focused */
			(NinePatch)STYLES_ALT[2].copy(),
			(NinePatch)STYLES_ALT[3].copy()
		};
		this.frameStyle = (NinePatch)EMPTY_STYLE.copy();

		this.min = min;
		this.max = max;
		// Clamped into [min, max]. If min > max, the value ends up as max.
		if (value < min) value = min;
		if (value > max) value = max;
		this.value = value;
		this.step= 1;
		this.margin = 1;

		this.commandListener = listener;
		this.mode = mode;
	}

	/** [INTERNAL USE] Called automatically. */
	protected final boolean handleEvent(long key, Container container)
	{
		// LEFT and RIGHT stop at the ends; FIRE wraps past max to min. E.g. min 0, max 10, step 3,
		// value 9: RIGHT gives 10, FIRE gives 0.
		if (key == Canvas.LEFT) // decrease
		{
			this.value-= this.step;
			if (this.value < this.min) this.value = this.min;
		}
		else if (key == Canvas.RIGHT) // increase
		{
			this.value+= this.step;
			if (this.value >= this.max) this.value = this.max;
		}
		else if (key == Canvas.FIRE) // increase, wrapping around to the minimum
		{
			this.value+= this.step;
			if (this.value > this.max) this.value = this.min;
		}
		else return false;

		// The listener gets code -2 after every handled key, even when the value was already at an
		// end.
		if (this.commandListener != null) this.commandListener.onItemEvent(-2, this, null);
		return true;
	}

	protected final void paint(Graphics g, Container container)
	{
		int inset;
		float thumb;

		// First, draw the nine-patch that surrounds it
		int index= container.getFocus() == this ? 1 : 0;
		getSlot(index).paintFor(this, g);
		// Then the handle.
		inset = this.margin;
		if (this.margin == 0)
		{
			// With no margin, the inset falls back to the slot's colour count, or to its measured
			// width when it has no colours.
			if (getSlot(index).getColors() != null) inset = getSlot(index).getColors().length; else inset = getSlot(index).measureWidth(false);
		}

		if (showFrame && frameStyle.colors != null && frameStyle.colors.length > 2)
		{
			g.setColor(frameStyle.colors[0]);
			g.drawLine(inset, inset, inset, (int)getBottom() - (inset + 1));
			g.drawLine((int)getRight() - inset, inset, (int)getRight() - inset, (int)getBottom() - (inset + 1));
			g.setColor(frameStyle.colors[1]);
			g.drawLine(inset, (int)getBottom() / 2 - 1, (int)getRight() - inset, (int)getBottom() / 2 - 1);
		}
		int workWidth = (int)(getRight() - (inset << 1));
		// The track is split into one cell per value. E.g. width 100, inset 1, min 0, max 9:
		// workWidth 98, cell 9.8, value 5 sits at offset 49.
		thumb = workWidth / (float)(this.max - this.min + 1);
		float offset = (this.value - this.min) * thumb;
		// The minimum applies only to the drawn width; the offset already uses the unclamped cell
		// size.
		if (thumb < 2) thumb = 2; // Minimum width

		g.translate((int)(inset + offset), inset);
		thumbStyles[index].drawNinePatch(g, (int)thumb, (int)(getBottom() - (inset << 1)));
		// Undoes the translate with the same amounts, so later painting keeps the original origin.
		g.translate((int)-(inset + offset), -inset);
	}

	public final Object callMethod(String methodName, Object[] args, ScriptContext resources)
	{
		switch (methodName.hashCode())
		{
			case 808399348: // thumb style (int state)
			{
				return thumbStyles[((Integer)args[0]).intValue()];
			}
			case 1582530560: // set thumb style (int state, NinePatch style)
			{
				// Replaces this slider's own entry; the index must be 0 to 3.
				thumbStyles[((Integer)args[0]).intValue()] = (NinePatch)args[1]; break;
			}
			case -1480157591: // default thumb style (int state)
			{
				return STYLES_ALT[((Integer)args[0]).intValue()];
			}
			case 1278511316: // set frame style (NinePatch style)
			{
				frameStyle = (NinePatch)args[0]; break;
			}
			case 812387339: // getEmptyStyle()
			{
				return EMPTY_STYLE;
			}
			case 372585174: // getStyle(int state)
			{
				return STYLES_NORMAL[((Integer)args[0]).intValue()];
			}
			case -905815426: // set current value
			{
				// Clamped like the constructor. setMin, setMax and setStep do not re-clamp, so
				// value can sit outside a changed range until the next set.
				value = ((Integer)args[0]).intValue();
				if (value < min) value = min;
				if (value > max) value = max;
				break;
			}
			case -1249365238: // current value
			{
				return new Integer(value);
			}
			case -75141310: // getStep()
			{
				return new Integer(step);
			}
			case 1984968270: // setStep(int step)
			{
				step = ((Integer)args[0]).intValue(); break;
			}
			case -1249356242: // getMax()
			{
				return new Integer(max);
			}
			case -1249356004: // getMin()
			{
				return new Integer(min);
			}
			case -905806430: // setMax(int max)
			{
				max = ((Integer)args[0]).intValue(); break;
			}
			case -905806192: // setMin(int min)
			{
				min = ((Integer)args[0]).intValue(); break;
			}
			case 1846206408: // isFrameVisible()
			{
				return new Boolean(showFrame);
			}
			case 358477664: // frame style
			{
				return frameStyle;
			}
			case 267853568: // setFrameVisible(boolean co)
			{
				showFrame = ((Boolean)args[0]).booleanValue();
				break;
			}
		}

		// Setters break instead of returning, so they also reach the Widget handler, as do
		// unmatched names.
		return super.callMethod(methodName, args, resources);
	}
}
