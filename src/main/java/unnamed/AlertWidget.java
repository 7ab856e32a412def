/*
 * Queues alerts and shows one at a time as a panel anchored above the bottom bar, with a title, a
 * message, an optional progress bar, an optional picker menu and soft-key labels chosen by the
 * alert's kind. enqueueAlert pushes five-entry records onto a shared stack, and showNextAlert pops
 * the newest one, lays out the labels and enables the widget. Key presses in setKeyState and
 * picker choices in onItemEvent become result codes. Each result first runs closeAfterDelay, which
 * hides the widget and restores the soft keys that setButtonSet saved, then goes to each non-null
 * registered DialogListener. The stack is locked on itself while records are pushed, popped or the
 * widget is closed.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class AlertWidget
extends Container
implements CommandListener
{
	/**
	 * Labels for app soft-key slots 0, 1 and 2, rebuilt by setButtonSet from the current kind.
	 */
	private String buttonLabels[] = {"", "OK", "Cancel"};	
	public int alertId = 0;
	public String headline = "";
	public String message = "";
	public int kind = 0;
	public boolean showProgress = false;
	private TextLabel titleLabel = null;
	private TextLabel messageLabel = null;
	private ProgressBar progressBar = null;
	private Vector listeners = new Vector();
	private Widget panel;
	/**
	 * Holds five entries per pending alert; alertId sits on top of each record, so it is the first
	 * value popped.
	 */
	private Stack queue = new Stack();
	private WidgetPickerPanel menu;
	private static AlertWidget instance = null;
	/**
	 * Slot labels the app showed before an alert took the soft keys; null means nothing is saved
	 * yet.
	 */
	private String savedButtons[] = new String[3];
	
	/**
	 * Duplicates are ignored, so a listener is called at most once per result.
	 */
	public final void addListener(DialogListener l)
	{
		if(listeners.contains(l))
		{
			return;
		}
		
		listeners.addElement(l);
	}
	

	public final void clearListeners()
	{
		listeners.removeAllElements();
	}
	

	public final void removeListener(DialogListener l)
	{
		if(!listeners.contains(l))
		{
			return;
		}
		
		listeners.removeElement(l);
	}
	

	/**
	 * Initial size is a quarter of the screen height, e.g. height 320 gives (320/8)<<1 = 80
	 * pixels, placed just above the bottom bar; showNextAlert recomputes the real size for each
	 * alert.
	 */
	public static synchronized AlertWidget getInstance()
	{
		if (instance == null)
		{
			instance = new AlertWidget
			(
				0, 
				WNW4.WnwApp.getInstance2().getHeight()-WNW4.WnwApp.bottomBarHeight-(WNW4.WnwApp.getInstance2().getHeight()/8<<1), 
				WNW4.WnwApp.getInstance2().getWidth(), 
				WNW4.WnwApp.getInstance2().getHeight()/8<<1
			);
		}	
		return instance;
	}
	

	/**
	 * Left is always forced to 0; width and height go to setRight and setBottom, which this class
	 * treats as extents from the origin.
	 */
	public final void setBounds(int left, int top, int width, int height)
	{
		setLeft(0);
		setTop(top);
		setRight(width);
		setBottom(height);
	}
	

	/**
	 * The left argument is ignored and 0 is used instead.
	 */
	private AlertWidget
	(
		int left, 
		int top, 
		int width, 
		int height
	)
	{
		super(0, top, width, height);
		setSlot(0, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[1]);
		setSlot(1, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[1]);
		
		setPadding(4);

		panel = new Widget(0, 0, width, height, true);
		panel.setFocusable(false);
		addChild(panel);
		
		// The same style is used for both style slots of each label, so the text looks the same in
		// either state.
		FontText style = TextLabel.defaultStyles[2][0];

		// message display
		panel.addChild(titleLabel = new TextLabel(getPadding(), getPadding(), getRight(), TextLabel.getDefaultStyle(1).getLineHeight()+getPadding(),"NOTIFICATION"));
		titleLabel.setStyle(0, style);
		titleLabel.setStyle(1, style);
		titleLabel.setName("Title");
		titleLabel.setTextAlign(0x000000);
		// Wrap width leaves both paddings plus 10 pixels, e.g. width 240 and padding 4 give 240 -
		// 8 - 10 = 222.
		titleLabel.setWrapWidth((int)getRight()-(getPadding()<<1)-10);

		panel.addChild(messageLabel = new TextLabel(getPadding(), TextLabel.getDefaultStyle(1).getLineHeight()+getPadding()*3, getRight()-(getPadding()<<1), getBottom()-(TextLabel.getDefaultStyle(1).getLineHeight()-getPadding()),"NOTIFICATION TXT"));
		messageLabel.setStyle(0, style);
		messageLabel.setStyle(1, style);
		messageLabel.setName("Message");
		messageLabel.setTextAlign(0x000000);
		messageLabel.setWrapWidth((int)getRight()-(getPadding()<<1)-10);

		// Calls the superclass directly because this class's setEnabled ignores disable requests
		// unless kind is -1, and kind is still 0 here.
		super.setEnabled(false);
	}
	

	public final void showFeedUpdateError()
	{
		// Queues alert 1001 with kind 1, which setButtonSet maps to an OK label only; it appears
		// only when showNextAlert runs.
		enqueueAlert(1001, 1, WNW4.WnwApp.getInstance2().strings.getString("alertwidgetfeedupdateerrortitle"), WNW4.WnwApp.getInstance2().strings.getString("alertwidgetfeedupdateerrortxt"), false);
	}
	

	public final void enqueueAlert
	(
		int alertId, 
		int kind, 
		String headline, 
		String message, 
		boolean showProgress
	)
	{
		// The alert is dropped when its headline or message equals any string already on the
		// stack, whether that string is the headline or the message of a pending alert.
		if((queue.contains(headline))||(queue.contains(message)))
		{
			return;
		}
		
		// each alert takes five stack entries, its type ends up on top
		synchronized(queue)
		{
			queue.push(new Boolean(showProgress));
			queue.push(message);
			queue.push(headline);
			queue.push(new Integer(kind));
			queue.push(new Integer(alertId));
		}
	}
	

	public final boolean hasPending()
	{
		if(queue.size()==0)
		{
			return false;
		}
		return true;
	}
	

	/**
	 * Removes every pending record whose alertId matches and reports whether any were removed; the
	 * alert on screen is not affected.
	 */
	public final boolean keyIndex(int alertId)
	{
		boolean removed = false;
		
		// Walks from the top record down in steps of five, so removing entries at i never shifts
		// records that are still to be checked. Element i + 4 is the alertId because it was pushed
		// last.
		for(int i = queue.size() - 5; i >= 0; i -= 5)
		{
			if(((Integer)queue.elementAt(i + 4)).intValue()==alertId)
			{
				removed = true;
				queue.removeElementAt(i);
				queue.removeElementAt(i);
				queue.removeElementAt(i);
				queue.removeElementAt(i);
				queue.removeElementAt(i);
			}
		}
		
		return removed;
	}
	

	/**
	 * Pops the newest record into the public fields, sizes the labels and panel, and enables the
	 * widget; it does nothing when the stack is empty.
	 */
	public final void showNextAlert()
	{
		if(!hasPending())
		{
			return;
		}
		
		synchronized(queue)
		{
			boolean enabled = isEnabled();
			
			Object[] activeAlert = null;
			
			// An alert already on screen is captured here and pushed back below, so it appears
			// again after the new one is dismissed.
			if(enabled)
			{
				activeAlert = new Object[] 
				{
					new Integer(alertId),
					new Integer(kind),
					headline,
					message,
					new Boolean(showProgress)
				};
			}
			
			// Pops in the reverse order of enqueueAlert's pushes.
			alertId = ((Integer)queue.pop()).intValue();
			kind = ((Integer)queue.pop()).intValue();
			headline = ((String)queue.pop());
			message = ((String)queue.pop());
			showProgress = ((Boolean)queue.pop()).booleanValue();
			
			if(enabled)
			{
				queue.push(activeAlert[4]);
				queue.push(activeAlert[3]);
				queue.push(activeAlert[2]);
				queue.push(activeAlert[1]);
				queue.push(activeAlert[0]);
			}
			
			titleLabel.setText(headline);

			messageLabel.setText(message);
			
			panel.setLeft(0);
			panel.setTop(0);
			panel.setRight(getRight());
			titleLabel.setRight(getRight());
			messageLabel.setRight(getRight()-(getPadding()<<1));
			
			// Example with padding 4, line height 16, title content 16 and message content 100:
			// title bottom 24, message top 24 + 8 = 32, panel bottom 16 + 16 + 100 + 8 = 140.
			titleLabel.setBottom(titleLabel.getContentHeight()+(getPadding()<<1));

			messageLabel.setTop(titleLabel.getBottom()+TextLabel.getDefaultStyle(1).getLineHeight()/2);
			messageLabel.setBottom(messageLabel.getContentHeight()+(getPadding()<<1));
			
			panel.setBottom((getPadding()<<2)+titleLabel.getContentHeight()+messageLabel.getContentHeight()+(TextLabel.getDefaultStyle(1).getLineHeight() / 2));
			setBottom(panel.getBottom());
			
			// The height is capped at the screen area between the top and bottom bars.
			if(getBottom() > (WNW4.WnwApp.getInstance2().getHeight()-(WNW4.WnwApp.topBarHeight+WNW4.WnwApp.bottomBarHeight)))
			{
				setBottom(WNW4.WnwApp.getInstance2().getHeight()-(WNW4.WnwApp.topBarHeight+WNW4.WnwApp.bottomBarHeight));
			}
			// Anchors the panel's bottom edge to the bottom bar. With screen 320, bottom bar 30
			// and panel 140, top = 290 - 140 = 150. A panel taller than the free area yields a top
			// above the top bar, so the top is pinned to the top bar and the overflow is scrolled
			// in setKeyState.
			setTop((WNW4.WnwApp.getInstance2().getHeight()-WNW4.WnwApp.bottomBarHeight)-panel.getBottom());
			
			if(getTop()<WNW4.WnwApp.topBarHeight)
			{
				setTop(WNW4.WnwApp.topBarHeight);
			}

			// Only one progress bar exists at a time; the previous alert's bar is dropped before a
			// new one may be created.
			if(progressBar != null)
			{
				removeChild(progressBar);
				progressBar = null;
			}
			
			if(showProgress)
			{
				// The bar is 4/5 of the width, starts at 1/10 of the width and is 20 pixels high.
				progressBar = new ProgressBar
				(
					getRight()*1.0f/10, 
					this.titleLabel.getTop()+this.titleLabel.getBottom(), 
					getRight()-getRight()/5, 
					20, 
					0, 
					100, 
					10
				);
				addChild(progressBar);
				progressBar.setName("StatusBar");
				progressBar.setImages(WNW4.WnwApp.getInstance2().skin.getImage(34), WNW4.WnwApp.getInstance2().skin.getImage(35), WNW4.WnwApp.getInstance2().skin.getImage(36), WNW4.WnwApp.getInstance2().skin.getImage(21), WNW4.WnwApp.getInstance2().skin.getImage(22), WNW4.WnwApp.getInstance2().skin.getImage(23));
				// Moves the message down and grows the panel by the bar's 20 pixels, then repeats
				// the same clamping and anchoring as above.
				messageLabel.setTop(messageLabel.getTop()+20);
				this.panel.setBottom(this.panel.getBottom()+20);
				this.setBottom(this.panel.getBottom());
				
				if(getBottom() > (WNW4.WnwApp.getInstance2().getHeight()-(WNW4.WnwApp.topBarHeight+WNW4.WnwApp.bottomBarHeight)))
				{
					setBottom(WNW4.WnwApp.getInstance2().getHeight()-(WNW4.WnwApp.topBarHeight+WNW4.WnwApp.bottomBarHeight));
				}
				setTop((WNW4.WnwApp.getInstance2().getHeight()-WNW4.WnwApp.bottomBarHeight)-this.panel.getBottom());
				
				if(getTop()<WNW4.WnwApp.topBarHeight)
				{
					setTop(WNW4.WnwApp.topBarHeight);
				}
				progressBar.setProgress(0);
			}
			
			// A fresh picker is built for every alert at three quarters of the widget's size.
			menu = new WidgetPickerPanel
			(
				0, 
				getTop()+getBottom(), 
				getRight()*.75f, 
				getBottom()*.75f, 
				"", 
				this,
				this
			);
			
			// Picker items are added only for alert ids 400 to 403, so every other alert gets an
			// empty picker.
			if(alertId==400)
			{
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menufreeinfotariff"), 3);
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuyesdonttell"), 1);
			}
			
			if(alertId==401)
			{
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuyesdonttell"), 1);
			}
			
			if(alertId==402)
			{
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menufreeinfotariff"), 3);
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuonlinedonttell"), 2);	
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuofflinedonttell"), 1);	
			}
			
			if(alertId==403)
			{
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuonlinedonttell"), 2);	
				menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuofflinedonttell"), 1);	
			}
			
			// Soft keys are set before enabling, so setButtonSet saves the app's labels while they
			// are still the app's own.
			setButtonSet(kind);
			
			setEnabled(true);
		}
	}
	
	/**
	 * Puts the saved labels back and clears the saved copies, so the next setButtonSet captures
	 * the app's labels again.
	 */
	private void restoreSoftKeys()
	{
		WNW4.WnwApp.getInstance2().setSlot(0, savedButtons[0], true);
		WNW4.WnwApp.getInstance2().setSlot(1, savedButtons[1], true);
		WNW4.WnwApp.getInstance2().setSlot(2, savedButtons[2], true);
		savedButtons[0] = null;
		savedButtons[1] = null;
		savedButtons[2] = null;
	}

	private void setButtonSet(int buttonSet)
	{
		// Saves only into empty entries, because setButtonSet also runs on every paint and would
		// otherwise overwrite the saved labels with the alert's own.
		if(savedButtons[0]==null)
		{
			savedButtons[0] = WNW4.WnwApp.getInstance2().slots[0];
		}
		if(savedButtons[1]==null)
		{
			savedButtons[1] = WNW4.WnwApp.getInstance2().slots[1];
		}
		if(savedButtons[2]==null)
		{
			savedButtons[2] = WNW4.WnwApp.getInstance2().slots[2];
		}

		// Cleared first, so any slot that a kind does not set, and every slot for kinds outside 0
		// to 10, shows blank.
		buttonLabels[0] = "";
		buttonLabels[1] = "";
		buttonLabels[2] = "";

		JsonObject json = WNW4.WnwApp.getInstance2().strings;
		switch(buttonSet)
		{	
			case 0:
				buttonLabels[1] = json.getString("generalok");
				buttonLabels[2] = json.getString("generalcancel");
				break;
			case 1:
				buttonLabels[1] = json.getString("generalok");
				break;
			case 2:
				buttonLabels[2] = json.getString("generalcancel");
				break;
			case 3:
				buttonLabels[1] = json.getString("generalyes");
				buttonLabels[2] = json.getString("generalno");
				break;
			case 4:
				buttonLabels[2] = json.getString("generalclose");
				break;
			case 5:
				buttonLabels[1] = json.getString("generalnow");
				buttonLabels[2] = json.getString("generallater");
				break;
			case 6:
				buttonLabels[0] = json.getString("generaloptions");
				buttonLabels[1] = json.getString("generaloffline");
				buttonLabels[2] = json.getString("generalonline");
				break;
			case 7:
				buttonLabels[0] = json.getString("generaloptions");
				buttonLabels[1] = json.getString("generalyes");
				buttonLabels[2] = json.getString("generalno");
				break;
			case 8:
				buttonLabels[0] = "";
				buttonLabels[1] = json.getString("generalupgrade");
				buttonLabels[2] = json.getString("generalcancel");
				break;
			case 9:
				buttonLabels[0] = "";
				buttonLabels[1] = json.getString("generalupgrade");
				buttonLabels[2] = json.getString("generalskip");
				break;
			case 10:
				buttonLabels[1] = json.getString("generalclose");
				break;
			default:
				break;
		}

		WNW4.WnwApp.getInstance2().setSlot(0, buttonLabels[0], true);
		WNW4.WnwApp.getInstance2().setSlot(1, buttonLabels[1], true);
		WNW4.WnwApp.getInstance2().setSlot(2, buttonLabels[2], true);
	}

	/**
	 * Handles only event -1 sent by a ScrollingLabel. Its mode together with the alert kind picks
	 * an action code, and only kinds 6 and 7 produce one.
	 */
	public final void onItemEvent(int event, Widget source, Object[] args)
	{
		int action = -1;
		switch(event)
		{
			case -1:
				if(source.getClass() != ScrollingLabel.class)
				{
					return;
				}
				switch(((ScrollingLabel)source).getMode())
				{
					case 1:
						if(this.kind==6)
						{
							action = 0x4100;
						}
						if(this.kind==7)
						{
							action = 0x4004;
						}
						break;
					case 2:
						if(this.kind==6)
						{
							action = 0x4080;
						}
						if(this.kind==7)
						{
							action = 0x4008;
						}
						break;
					case 3:
						if(this.kind==6||this.kind==7)
						{
							// Failures to open the page are ignored. No action code is set, so the
							// alert stays open.
							try
							{
								WNW4.WnwApp.getInstance2().midlet.platformRequest(WNW4.WnwSettings.getInstance().csdDocument.getString("bill-shock-info-page-url"));
							}
							catch(Exception e)
							{
								
							}
						}
						break;
					case 0:
					default:
						break;
				}
				// The order here is to mark the picker, hide the alert and restore the keys,
				// notify the listeners, and then show any queued alert.
				if(action != -1)
				{
					menu.setPending(this);
					closeAfterDelay();
					
					for(int i = 0; i < listeners.size(); i++)
					{
						if(listeners.elementAt(i)==null)
						{
							continue;
						}
						((DialogListener)listeners.elementAt(i)).onAlertResult(this, action);
					}
					showNextAlert();
				}					
				break;
		}
	}
	

	/**
	 * Ignores keys while hidden. Keys become results only when parentWindow is null; otherwise
	 * only key 24 is handled, to restore the alert's soft keys.
	 */
	public final void setKeyState(int keyCode, int eventType, boolean repeated)
	{
		if(!isEnabled())
		{
			return;
		}
		
		if(this.parentWindow == null)
		{
			int result = -1;
			
			// For kinds 6 and 7, key 24 toggles the picker and blanks labels 1 and 2 in the array.
			// The next setButtonSet, which runs on paint, rebuilds them from kind.
			if(keyCode == 24)
			{
				if(eventType == 0)
				{
					switch(kind)
					{
						case 6:
						case 7:
							menu.toggle(this);
							buttonLabels[1] = "";
							buttonLabels[2] = "";
							break;
					}
				}
			}
			
			// FIRE maps the kind to a result code; kinds 2 and 4 give none, so FIRE leaves those
			// alerts open.
			if(keyCode == Canvas.FIRE)
			{
				if(eventType == 0)
				{
					switch(kind)
					{
						case 0:
							result = 1;
							break;
						case 1:
							result = 1;
							break;
						case 5:
							result = 0x20;
							break;
						case 6:
							result = 0x100;
							break;
						case 10:
							result = 0x10;
							break;
						case 3:
							result = 0x4;
							break;
						case 7:
							result = 0x4;
							break;
						case 8:
							result = 0x200;
							break;		
						case 9:
							result = 0x200;
							break;
					}
				}
			}
			
			// Key 25 maps the kind to a result code; kinds 1 and 10 give none.
			if(keyCode == 25)
			{
				if(eventType == 0)
				{
					switch(kind)
					{
						case 0:
							result = 2;
							break;
						case 2:
							result = 2;
							break;
						case 3:
							result = 0x8;
							break;
						case 4:
							result = 0x10;
							break;
						case 5:
							result = 0x40;
							break;
						case 6:
							result = 0x80;
							break;
						case 7:
							result = 0x8;
							break;
						case 8:
							result = 2;
							break;				
						case 9:
							result = 0x400;
							break;
					}
				}
			}
			
			// Scrolling applies only when the panel is taller than the free area, moving it 15
			// pixels per press within its top and bottom limits.
			if(panel.getBottom() > (WNW4.WnwApp.getInstance2().getHeight()-(WNW4.WnwApp.bottomBarHeight+WNW4.WnwApp.topBarHeight)))
			{			
				if(keyCode == Canvas.DOWN)
				{			
					if(eventType == 0)
					{
						if(panel.getBottom()+panel.getTop()>(WNW4.WnwApp.getInstance2().getHeight()-(WNW4.WnwApp.topBarHeight+WNW4.WnwApp.bottomBarHeight)))
						{
							panel.setTop(panel.getTop()-15);
						}
					}
				}
				
				if(keyCode == Canvas.UP)	
				{
					if(eventType == 0)
					{
						if(panel.getTop()<0)
						{
							panel.setTop(panel.getTop()+15);
						}
					}
				}
			}
			
			// A result is set only on eventType 0. Listeners run after closeAfterDelay, so
			// isShowing returns false inside their callbacks.
			if(result != -1)
			{
				if(eventType == 0)
				{
					closeAfterDelay();
				}
				
				for(int i = 0; i < listeners.size(); i++)
				{
					if(listeners.elementAt(i)==null)
					{
						continue;
					}
					((DialogListener)listeners.elementAt(i)).onAlertResult(this, result);
				}
				if(eventType == 0 && hasPending())
				{
					showNextAlert();
				}
			}
		}
		else if(keyCode == 24)
		{
			if(eventType == 0)
			{
				menu.setPending(this);
				setButtonSet(kind);
			}
		}
		
		// Every key reaches the superclass while the alert is enabled, including keys that
		// produced a result.
		super.setKeyState(keyCode, eventType, repeated);
	}
	

	protected final void paint(Graphics g, Container c)
	{
		super.paint(g, c);

		if(panel.getBottom() > (WNW4.WnwApp.getInstance2().getHeight()-(WNW4.WnwApp.bottomBarHeight+WNW4.WnwApp.topBarHeight)))
		{
			// The thumb's size and offset use the ratio of visible height to panel height. For
			// example, bottom 270 and panel 360 give a ratio of 0.75, a thumb of 202 pixels and,
			// with panel top -60, an offset of 45.
			int scrollBarHeight = (int)(getBottom() * (getBottom() / panel.getBottom()));
			int scrollBarYPos = (int)-(panel.getTop() * (getBottom() / panel.getBottom()));
			
			g.setColor(0xA4A4A4);
			g.fillRect((int)getRight()-3, 0, 3, (int)getBottom());
			g.setColor(0xE20074);
			g.fillRect((int)getRight()-3, scrollBarYPos, 3, scrollBarHeight);	
		}
		// Re-applies the kind's soft-key labels on every paint.
		setButtonSet(kind);
	}
	

	public final boolean isShowing()
	{
		return isEnabled();
	}
	
	public final ProgressBar getProgressBar()
	{
		return progressBar;
	}
	
	/**
	 * Enabling always passes through. Disabling takes effect only when kind is -1, so alerts are
	 * normally hidden through closeAfterDelay.
	 */
	public final void setEnabled(boolean enabled)
	{
		if(!enabled)
		{
			if(kind!=-1)
			{
				return;
			}
			super.setEnabled(false);	
			restoreSoftKeys();	
		}
		super.setEnabled(enabled);
	}
	
	/**
	 * Does nothing when the alert is already hidden. Otherwise it hides the alert and restores the
	 * soft keys under the stack lock, then blocks the calling thread for 50 ms, ignoring
	 * interruption.
	 */
	public final void closeAfterDelay()
	{
		if (!isEnabled())
		{
			return;
		}
		
		synchronized(queue)
		{	
			super.setEnabled(false);	
			restoreSoftKeys();
		}
		
		try
		{
			Thread.sleep(50);
		}
		catch(Exception e)
		{
			
		}
	}
}
