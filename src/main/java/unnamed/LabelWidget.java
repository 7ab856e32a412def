/*
 * Draws a button with one or two lines of text and an optional image. The main text fills the
 * upper half of the widget in the font of the current state, and text2 fills the lower half, in
 * altFont when it is set. paint picks a state from visibility, focus, the fire key and the clicked
 * flag, and that state chooses both the skin slot and the font. When focused, it scrolls over-wide
 * text back and forth. It then places one cell of a columns×rows image grid according to
 * alignment. Scripts read and set text2 and altFont through callMethod.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LabelWidget extends ContactButton {

	// Second line of text, drawn below the main text.
	private String text2;
	/**
	 * When non-null, altFont replaces the state font for text2 only; the main text is always drawn
	 * with getStyle(state).
	 */
	private FontText altFont = null;
	
    /**
     * Forces left/vertical-centre alignment for both the text and the image, so the image sits at
     * the left margin, centred vertically, unless alignment is changed later.
     */
    public LabelWidget(float x, float y, float width, float height, String text, String text2, CommandListener listener, int mode, Object image, int imageHeight)  {
    	super(x, y, width, height, text, listener, mode, image, imageHeight, FileHelper.getInstance());
		setTextAlign(Graphics.LEFT | Graphics.VCENTER);
        alignment = Graphics.LEFT | Graphics.VCENTER;
        this.text2 = text2;
	}

    public final String getText2()  {
        return text2;
    }
    
    public final void setText2(String text2) {
    	this.text2 = text2;
    }

	public final void paint(Graphics g, Container parent)  {
		int textWidth;
		
		// State codes index the slot and the style: 3 hidden, 1 focused, 0 idle, 2 pressed
		// (clicked, or focused with a nonzero key-press count for fireKey).
		int state = 0;
		
		if (!isVisibleInTree())  {
			state = 3;
		}
		else if(!clicked && (parent.getFocus() != this || parent.getKeyPressCount(this.fireKey) == 0))  {
			if (parent.getFocus() == this)
				state = 1;
			else
				state = 0;
		}
		else {
			state = 2;
			// Clearing clicked means a click shows the pressed look for one paint only.
			clicked = false;
		}

		if(getSlot(state) != null)
			getSlot(state).paintFor(this, g);

		// The local margin shadows the field; a zero margin is derived from the slot, e.g. a slot
		// with a 3-entry colors array gives margin 3, otherwise measureWidth(false).
		int margin = this.margin;
		if (margin == 0 && getSlot(state) != null)
			if (getSlot(state).colors != null)
				margin = getSlot(state).colors.length;
			else
				margin = getSlot(state).measureWidth(false);
				
		// imageSpan is the horizontal room kept for the image before the text; it uses the full
		// image width, not one grid cell.
		if(image != null)
			imageSpan = image.getWidth() + margin;
		else
			imageSpan = 0;

		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		String text = getText() == null ? "" : getText();
		// textWidth ends as the wider of the two lines, each measured in its own font; e.g. main
		// 80 and text2 120 give 120.
		textWidth = getStyle(state).getTextWidth(text);
		
		FontText fontToUse = getStyle(state);
		if (altFont != null)
			fontToUse = altFont;
		
		if (text2 != null)
			if (fontToUse.getTextWidth(text2) > textWidth)
				textWidth = fontToUse.getTextWidth(text2);
		
		// Available width is getRight() - 2*margin - imageSpan; e.g. right 100, margin 4,
		// imageSpan 20 gives 72, so scrolling starts only past 72 and only when scrolling is set.
		if(textWidth > (getRight() - (margin << 1) - imageSpan) && scrolling) {
			if (parent.getFocus() == this) {
				
				// This moves the text.
				scrollOffset += scrollStep;
								
				if (scrollOffset > textWidth - (getRight() - (margin << 1) - imageSpan)  && scrollStep > 0)
					scrollStep = -scrollStep;
				else if (scrollOffset < 0 && scrollStep < 0)
					scrollStep = -scrollStep;
			} else
				scrollOffset = 0;
			
			// Each line scrolls only if it overflows by itself, so a short line stays still while
			// the other scrolls.
			if (getStyle(state).getTextWidth(text) > (getRight() - (margin << 1) - imageSpan))
			getStyle(state).drawAligned(
				g,
				text,
				margin + imageSpan - scrollOffset, 
				(int)(getText() != null ? 0f : (getBottom() - getStyle(state).getLineHeight()) / 2f),
				(int)getRight() - (imageSpan + (margin << 1)), (int)getBottom() / 2,
				getTextAlign()
			);
			else
				getStyle(state).drawAligned(
						g,
						text,
						margin + imageSpan,  
						(int)(getText() != null ? 0f : (getBottom() - getStyle(state).getLineHeight()) / 2f),
						(int)getRight() - (imageSpan + (margin << 1)), (int)getBottom() / 2,
						getTextAlign()
					);
			
			// text2 starts at getBottom()/2 and gets a box half the widget high.
			if (text2 != null) {
				if (fontToUse.getTextWidth(text2) > (getRight() - (margin << 1) - imageSpan))
				fontToUse.drawAligned(
					g,
					text2,
					margin + imageSpan - scrollOffset, 
					(int)getBottom() / 2,
					(int)getRight() - (imageSpan + (margin << 1)), (int)getBottom() / 2,
					getTextAlign()
				);
				else {
					fontToUse.drawAligned(
							g,
							text2,
							margin + imageSpan, 
							(int)getBottom() / 2,
							(int)getRight() - (imageSpan + (margin << 1)), (int)getBottom() / 2,
							getTextAlign()
						);
				}						
			}
		}
		else {
			getStyle(state).drawAligned(
				g,
				text,
				margin + imageSpan, 
				(int)(getText() != null ? 0f : (getBottom() - getStyle(state).getLineHeight()) / 2f),
				(int)getRight() - ((margin << 1) + imageSpan), (int)getBottom() / 2,
				getTextAlign()
			);
			
			if (text2 != null) {
				fontToUse.drawAligned(
						g,
						text2,
						margin + imageSpan,  
						(int)getBottom() / 2,
						(int)getRight() - ((margin << 1) + imageSpan), (int)getBottom() / 2,
						getTextAlign()
					);
			}						
		}
		
		if (image == null)
			return;

		// Alignments not listed leave imageX and imageY as the last paint set them; the two TOP
		// cases change only imageX.
		switch(alignment)  {
		case Graphics.HCENTER | Graphics.TOP:
			// Division binds first: right 100, image width 60, columns 3 gives (100 - 20) / 2 =
			// 40.
			imageX = (int)(getRight() - image.getWidth() / columns) / 2;
		break;
		case Graphics.RIGHT | Graphics.TOP:
			imageX =  -margin + (int)(getRight() - image.getWidth() / columns);
		break;
		case Graphics.LEFT | Graphics.VCENTER:
			imageX = margin;
			imageY = (int)(getBottom() - image.getHeight() / rows) / 2;
		break;
		case Graphics.HCENTER | Graphics.VCENTER:
			imageX = (int)(getRight() - image.getWidth() / columns) / 2;
			imageY = (int)(getBottom() - image.getHeight() / rows) / 2;
		break;
		case Graphics.RIGHT | Graphics.VCENTER:
			imageX = -margin + (int)(getRight() - image.getWidth() / columns);
			imageY = (int)(getBottom() - image.getHeight() / rows) / 2;
		break;
		case Graphics.LEFT | Graphics.BOTTOM:
			imageX = margin;
			imageY = (int)(getBottom() - image.getHeight() / rows);
		break;
		case Graphics.HCENTER | Graphics.BOTTOM:
			imageX = (int)(getRight() - image.getWidth() / columns) / 2;
			imageY = (int)(getBottom() - image.getHeight() / rows);
		break;
		case Graphics.RIGHT | Graphics.BOTTOM:
			imageX = -margin + (int)(getRight() - (image.getWidth() / columns));
			imageY = (int)(getBottom() - (image.getHeight() / rows));
		break;
		}

		int item_imageWidth = image.getWidth() / columns;
		int item_imageHeight = image.getHeight() / rows;
		
		if (item_imageWidth < clipWidth)
			item_imageWidth = image.getWidth();

		if (item_imageHeight < clipHeight)
			item_imageHeight = image.getHeight();

		 // The whole strip is drawn, shifted so that cell frame lands at imageX/imageY; column is
		 // frame % columns and row is frame / columns. Each step shifts by the widget's width or
		 // height. Example: columns 3, frame 4 gives column 1, row 1.
		 g.drawImage(
			image,
		 (int)(imageX - (frame % columns) * getRight()),
		 (int)(imageY - (frame / columns) * getBottom()),
		  0
		);
	}
	
    /**
     * Dispatches on the hash of functionName. The two setter cases store the value and then still
     * forward to super. The getter cases return directly, and all other names go to super.
     */
    public final Object callMethod(String functionName, Object[] params, ScriptContext sc)
    { 
      switch(functionName.hashCode())
      {
              case -1339903413:
                      this.setAltFont((unnamed.FontText)(params[0]));
                      return super.callMethod(functionName, params, sc);
              case -2114034625:
                      return altFont;
              case 1404969315:
                      this.setText2((String)(params[0]));
                      return super.callMethod(functionName, params, sc);
              case 1966081775:
                      return this.getText2();
              default:
                      return super.callMethod(functionName, params, sc);
      }
    }
    
    public final void setAltFont(FontText font) {
    	altFont = font;
    }

}
