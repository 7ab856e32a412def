package unnamed;

import javax.microedition.lcdui.Graphics;

public class LabelWidget extends ContactButton {

	// Second line of text, drawn below the main text.
	private String text2;
	private FontText altFont = null;
	
    public LabelWidget(float x, float y, float width, float height, String text, String text2, CommandListener actionCommand, int actionIndex, Object object, int maxScreenSize)  {
    	super(x, y, width, height, text, actionCommand, actionIndex, object, maxScreenSize, null);
		setAnchor(Graphics.LEFT | Graphics.VCENTER);
        alignment = Graphics.LEFT | Graphics.VCENTER;
        this.text2 = text2;
	}

    public final String getAbsoluteX()  {
        return text2;
    }
    
    public final void setText2(String x) {
    	text2 = x;
    }

	public final void paint(Graphics g, Container parent)  {
		int textWidth;
		
		int state = 0;
		
		if (!isVisibleInTree())  {
			state = 3;
		}
		else if(!finished && (parent.getFocus() != this || parent.getKeyPressCount(keyCode) == 0))  {
			if (parent.getFocus() == this)
				state = 1;
			else
				state = 0;
		}
		else {
			state = 2;
			finished = false;
		}

		if(getSlot(state) != null)
			getSlot(state).paintFor(this, g);

		int margin = this.margin;
		if (margin == 0)
			if (getSlot(0).colors != null && getSlot(state) != null)
				margin = getSlot(0).colors.length;
			else
				margin = getSlot(0).measureWidth(false);
				
		if(image != null)
			imageSpan = image.getWidth() + margin;
		else
			imageSpan = 0;

		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		textWidth = getStyle(state).getTextWidth(getText());
		
		FontText fontToUse = getStyle(state);
		if (altFont != null)
			fontToUse = altFont;
		
		if (text2 != null)
			if (fontToUse.getTextWidth(text2) > textWidth)
				textWidth = fontToUse.getTextWidth(text2);
		
		if(textWidth > (getWidth() - (margin << 1) - imageSpan) && scrolling) {
			if (parent.getFocus() == this) {
				
				// This moves the text.
				scrollOffset += scrollStep;
								
				if (scrollOffset > textWidth - (getWidth() - (margin << 1) - imageSpan)  && scrollStep > 0)
					scrollStep = -scrollStep;
				else if (scrollOffset < 0 && scrollStep < 0)
					scrollStep = -scrollStep;
			} else
				scrollOffset = 0;
			
			if (getStyle(state).getTextWidth(getText()) > (getWidth() - (margin << 1) - imageSpan))
			getStyle(state).drawAligned(
				g,
				getText(),
				margin + imageSpan - scrollOffset, 
				(int)(getText() != null ? 0f : (getHeight() - getStyle(state).getLineHeight()) / 2f),
				(int)getWidth() - (imageSpan + (margin << 1)), (int)getHeight() / 2,
				getTextAlign()
			);
			else
				getStyle(state).drawAligned(
						g,
						getText(),
						margin + imageSpan,  
						(int)(getText() != null ? 0f : (getHeight() - getStyle(state).getLineHeight()) / 2f),
						(int)getWidth() - (imageSpan + (margin << 1)), (int)getHeight() / 2,
						getTextAlign()
					);
			
			if (text2 != null) {
				if (fontToUse.getTextWidth(text2) > (getWidth() - (margin << 1) - imageSpan))
				fontToUse.drawAligned(
					g,
					text2,
					margin + imageSpan - scrollOffset, 
					(int)getHeight() / 2,
					(int)getWidth() - (imageSpan + (margin << 1)), (int)getHeight() / 2,
					getTextAlign()
				);
				else {
					fontToUse.drawAligned(
							g,
							text2,
							margin + imageSpan, 
							(int)getHeight() / 2,
							(int)getWidth() - (imageSpan + (margin << 1)), (int)getHeight() / 2,
							getTextAlign()
						);
				}						
			}
		}
		else {
			getStyle(state).drawAligned(
				g,
				getText(),
				margin + imageSpan, 
				(int)(getText() != null ? 0f : (getHeight() - getStyle(state).getLineHeight()) / 2f),
				(int)getWidth() - ((margin << 1) + imageSpan), (int)getHeight() / 2,
				getTextAlign()
			);
			
			if (text2 != null) {
				fontToUse.drawAligned(
						g,
						text2,
						margin + imageSpan,  
						(int)getHeight() / 2,
						(int)getWidth() - ((margin << 1) + imageSpan), (int)getHeight() / 2,
						getTextAlign()
					);
			}						
		}
		
		if (image == null)
			return;

		switch(alignment)  {
		case Graphics.HCENTER | Graphics.TOP:
			imageX = (int)(getWidth() - image.getWidth() / numImgColumns) / 2;
		break;
		case Graphics.RIGHT | Graphics.TOP:
			imageX =  -margin + (int)(getWidth() - image.getWidth() / numImgColumns);
		break;
		case Graphics.LEFT | Graphics.VCENTER:
			imageX = margin;
			imageY = (int)(getHeight() - image.getHeight() / numImgRows) / 2;
		break;
		case Graphics.HCENTER | Graphics.VCENTER:
			imageX = (int)(getWidth() - image.getWidth() / numImgColumns) / 2;
			imageY = (int)(getHeight() - image.getHeight() / numImgRows) / 2;
		break;
		case Graphics.RIGHT | Graphics.VCENTER:
			imageX = -margin + (int)(getWidth() - image.getWidth() / numImgColumns);
			imageY = (int)(getHeight() - image.getHeight() / numImgRows) / 2;
		break;
		case Graphics.LEFT | Graphics.BOTTOM:
			imageX = margin;
			imageY = (int)(getHeight() - image.getHeight() / numImgRows) / 2;
		break;
		case Graphics.HCENTER | Graphics.BOTTOM:
			imageX = (int)(getWidth() - image.getWidth() / numImgColumns) / 2;
			imageY = (int)(getHeight() - image.getHeight() / numImgRows);
		break;
		case Graphics.RIGHT | Graphics.BOTTOM:
			imageX = -margin + (int)(getWidth() - (image.getWidth() / numImgColumns));
			imageY = (int)(getHeight() - (image.getHeight() / numImgRows));
		break;
		}

		int item_imageWidth = image.getWidth() / numImgColumns;
		int item_imageHeight = image.getHeight() / numImgRows;
		
		if (item_imageWidth < clipWidth)
			item_imageWidth = image.getWidth();

		if (item_imageHeight < clipHeight)
			item_imageHeight = image.getHeight();

		 g.drawImage(
			image,
		 (int)(imageX - (curImgFrame % numImgColumns) * getWidth()),
		 (int)(imageY - (curImgFrame / numImgColumns) * getHeight()),
		  0
		);
	}
	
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
                      return this.getAbsoluteX();
              default:
                      return super.callMethod(functionName, params, sc);
      }
    }
    
    public final void setAltFont(FontText font) {
    	altFont = font;
    }

}
