/*
 * Holds a tree of widgets, moves keyboard focus among them and scrolls toward the focused child
 * with an eased offset. Key presses are counted in a sorted table of longs. A container attached
 * to a parent window passes key updates, key queries and painting on to that parent, which holds
 * this container's table. The focused widget gets each key first. Unhandled keys become direction
 * moves: a depth-first search picks the next active widget and passes it to adjustScroll, which
 * moves the scroll target and applies the focus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Container extends Widget {
	/**
	 * Set by attach and cleared by detach; while it is set, key calls and painting are passed on
	 * to it.
	 */
	protected Container parentWindow;
	/**
	 * Assigned only in applyFocus, which also fires the lost and gained callbacks.
	 */
	private Widget focus;

	private int keyCount;
	// Sorted by key code: the low 32 bits hold the key code, the high 32 bits its press state.
	private long[] keyStates=new long[20];
	private int pointerMode=0;
	private int[] lastPointer=new int[2];
	private int[] pointerDelta=new int[2];
	int translateX;
	int translateY;
	int clipWidth;
	int clipHeight;
	private Rect savedBounds;
	private int tag;
	private int id;
	private Object data;

	/**
	 * The offset the scroll eases toward; scrollX and scrollY hold the offset actually applied to
	 * children while painting.
	 */
	private float targetX;
	private float targetY;
	private float scrollX;
	private float scrollY;
	/**
	 * Each paint moves the scroll by the remaining distance divided by this, so 3 closes a third
	 * of the gap per frame.
	 */
	private float easing;

	private int padding;
	private boolean enabled;
	private boolean scrollable;
	private boolean keepFocusInView;
	/**
	 * When set on the scrolling ancestor, adjustScroll applies focus before scrolling and jumps
	 * the target to the child instead of stepping it by 50.
	 */
	private boolean wrapFocus;
	/**
	 * Each container gets copy() results of these as slots 0 and 1; paint draws slot 0 when
	 * isVisibleInTree is true, else slot 1.
	 */
	private static final NinePatch[] defaultStyles=new NinePatch[] { 
		new NinePatch(new int[] { 0xFFFFFF, 0xC6C6C6, 0xD6D6D6, 0xE6E6E6, 0xF6F6F6 }), 
		new NinePatch(new int[] { 0xFFFFFF, 0xC6C6C6, 0xC6C6C6, 0xC6C6C6 }) 
	};

	private static long lastDownTime = 0;
	private static long lastUpTime = 0;
	
	/**
	 * Search state for one findFocusable call: the start widget, a flag that makes searchFocus
	 * skip it once, and the direction.
	 */
	private Widget pendingFocus;
	private boolean focusPending;
	private boolean forward = true;
	/**
	 * Sentinel returned when the search wraps back to the start; findFocusable turns it into null.
	 */
	private static final Widget noFocus = new Widget(0, 0, 0, 0, false);

	public Container(float x, float y, float w, float h) {
		super(x, y, w, h, true);
		this.targetX = 0;
		this.targetY = 0;
		this.scrollX = 0;
		this.scrollY = 0;
		this.savedBounds=new Rect(0, 0, 0, 0);
		this.id = 0;
		this.tag = 0;
		this.data = null;
		this.easing = 3.0f;
		this.padding = 10;
		this.enabled = false;
		this.scrollable = false;
		this.keepFocusInView = false;
		this.wrapFocus = false;

		this.slots = new NinePatch[] { (NinePatch) defaultStyles[0].copy(), (NinePatch) defaultStyles[1].copy() };
	}

	public final NinePatch getSlot(int index) {
		return slots[index];
	}

	public final void setSlot(int index, NinePatch slot) {
		this.slots[index] = slot;
	}

	/**
	 * Returns the high 32 bits of the key's entry; an unknown key is first inserted with state 0,
	 * so this call can grow the table.
	 */
	public final int getKeyPressCount(int key) {
		if (parentWindow != null)
			return parentWindow.getKeyPressCount(key);
		synchronized (keyStates) {
			int index = keyIndex(key);
			return (int)(keyStates[index]>>32);
		}
	}

	// Maps a game action to a direction flag: 2 up, 4 down, 8 left, 16 right.
	public static int keyToDirection(long key) {
		// The cast keeps only the low 32 bits, the key code, so a full table entry can be passed
		// in; FIRE gives 1 and anything else 0.
		switch ((int) key) {
		case Canvas.UP:
			return 2;
		case Canvas.LEFT:
			return 8;
		case Canvas.RIGHT:
			return 16;
		case Canvas.DOWN:
			return 4;
		case Canvas.FIRE:
			return 1;
		default:
			return 0;
		}
	}

	public void setKeyState(int key, int state, boolean repeat) {
		if (parentWindow != null) {
			parentWindow.setKeyState(key, state, repeat);
		} else {
			synchronized (keyStates) {
				int counter = keyIndex(key);
				switch (state) {
				// -1 adds one to the high half, 0 clears it, 1 sets it to 1; the key code in the
				// low half is kept, so state 1 followed by -1 leaves 2.
				case -1:
					keyStates[counter] = (keyStates[counter] & 0xffffffffL)
							| ((keyStates[counter] >> 32) + 1) << 32;
					break;
				case 0:
					keyStates[counter] = keyStates[counter] & 0xffffffffL;
					break;
				case 1:
					keyStates[counter] = keyStates[counter] & 0xffffffffL | (1l << 32);
					break;
				default:
					throw new IllegalArgumentException("Invalid key state");
				}
				// Only repeat calls deliver the updated entry to the focus, and they first move
				// focus forward when the focused widget is no longer active.
				if (!repeat)
					return;
				if (focus == null)
					return;
				if(focus != null && !focus.isActive()) {
					requestFocus(focusDown());
				}				
				if(focus == null)
					return;
				
				// The focused widget sees the key first; only when it returns false is the key
				// used for navigation.
				if(!focus.handleEvent(keyStates[counter], this))
					dispatchKey(keyStates[counter]);
					
			}
		}
	}

	/**
	 * A press is an entry whose high half is exactly 1. A release is dropped when it comes under
	 * 1000 ms after the last press or under 250 ms after the last accepted release; both times are
	 * static and shared by all containers.
	 */
	protected synchronized void dispatchKey(long key) {
		// Key releases shortly after a press or after another release are ignored.
		if(key>>32==1) {
			GameScreen.logStream.println("dispatchkey DOWN");
			lastDownTime = System.currentTimeMillis();
			lastUpTime = 0;
		} else {
			GameScreen.logStream.println("dispatchkey UP");
			if ((System.currentTimeMillis() - lastDownTime) < 1000) {
				return;
			}
			if ((System.currentTimeMillis() - lastUpTime) < 250) {
				return;
			}
			lastUpTime = System.currentTimeMillis();
			GameScreen.logStream.println("dispatchkey UP - Comp");
		}
		Widget child;
		Widget focus = this.focus;

		// For FIRE or unmapped keys, both the candidate and focus are null, so nothing happens;
		// focusLeft and focusRight return the focus unchanged, so they also do nothing.
		switch (keyToDirection(key)) {
		case 2:
			child = focusUp();
			break;
		case 4:
			child = focusDown();
			break;
		case 8:
			child = focusLeft();
			break;
		case 16:
			child = focusRight();
			break;
		default:
			child = null;
			focus = null;
			break;
		}

		if (child != focus) {
			adjustScroll(child, focus, wrapFocus);
		}
	}

	public void onPointerPressed(int x, int y) {
		if (pointerMode == 0) {
			pointerMode = 1;
		}
		pointerDelta[0] = 0;
		pointerDelta[1] = 0;
		lastPointer[0] = x;
		lastPointer[1] = y;
	}

	public void onPointerReleased(int x, int y) {
		if (pointerMode == 1) {
			pointerMode = 0;
		}
		pointerDelta[0] = 0;
		pointerDelta[1] = 0;
		lastPointer[0] = x;
		lastPointer[1] = y;
	}

	/**
	 * Delta from the previous pointer event, e.g. moving from (10,20) to (14,18) gives (4,-2).
	 */
	public void onPointerDragged(int x, int y) {
		pointerDelta[0] = x - lastPointer[0];
		pointerDelta[1] = y - lastPointer[1];
		lastPointer[0] = x;
		lastPointer[1] = y;
	}

	/**
	 * Captures the graphics state, paints this container through paintChild, then, when attached,
	 * paints the parent window after it.
	 */
	public final void paint(Graphics graphics) {
		translateX = graphics.getTranslateX();
		translateY = graphics.getTranslateY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight() + 1;

		paintChild(graphics, this);
		if (parentWindow != null)
			parentWindow.paint(graphics);
	}

	/**
	 * Children are shifted by the scroll offset only around paintChildren and then shifted back,
	 * so their stored positions stay unscrolled; scrollX and scrollY change only after both loops.
	 */
	protected void paint(Graphics graphics, Container parent) {
		if (slots[isVisibleInTree()?0:1] != null)
			slots[isVisibleInTree()?0:1].paintFor(this, graphics);

		for (int i = 0; i < getChildCount(); ++i) {
			Widget child = getChild(i);
			child.setLeft(child.getLeft() + scrollX);
			child.setTop(child.getTop() + scrollY);
		}

		paintChildren(graphics, parent);

		for (int i = 0; i < getChildCount(); ++i) {
			Widget child = getChild(i);
			child.setLeft(child.getLeft() - scrollX);
			child.setTop(child.getTop() - scrollY);
		}

		// Clamps the vertical target to at most 0, to 0 when the measured content fits within
		// getBottom, and otherwise so the content end never rises above getBottom: content 300,
		// bottom 200 and target -150 give -100.
		if (scrollable) {
			if (targetY > 0)
				targetY=0;
			else {
				int total;

				if ((total = measure(0, true, false)) < getBottom()) {
					targetY = 0;
				} else {
					if (targetY + total < getBottom())
						targetY = getBottom() - total;
				}
			}
		}

		// Moves each axis by 1/easing of the remaining distance and snaps once within half a
		// pixel; with easing 3, scrolling from 0 toward -90 goes to -30, then -50.
		if (Math.abs(scrollX - targetX) > 0.5)
			scrollX += (targetX - scrollX) / easing;
		else
			scrollX = targetX;

		if (Math.abs(scrollY - targetY) > 0.5)
			scrollY += (targetY - scrollY) / easing;
		else
			scrollY = targetY;
	}

	/**
	 * Gives the parent this container's key table and count so pressed keys carry over, then hides
	 * this container and routes its key and paint calls to the parent.
	 */
	public final void attach(Container parent) {
		synchronized (keyStates) {
			synchronized (parent.keyStates) {
				parent.keyStates = keyStates;
				parent.keyCount = keyCount;
			}
		}
		setVisible(false);
		this.parentWindow = parent;
	}

	public final Container getParentWindow() {
		return parentWindow;
	}

	/**
	 * Detaches an attached parent first; the key table comes back only when the parent has
	 * registered more keys.
	 */
	public final void detach() {
		if (parentWindow == null)
			return;
		if (parentWindow.parentWindow != null) {
			parentWindow.detach();
		}
		synchronized (keyStates) {
			synchronized (parentWindow.keyStates) {
				if(keyCount<parentWindow.keyCount) { keyCount=parentWindow.keyCount; keyStates=parentWindow.keyStates; }
			}
		}
		setVisible(true);
		parentWindow = null;
	}

	public final Widget getFocus() {
		return focus;
	}

	/**
	 * Returns the next active widget after the focus in forward depth-first order, or null when
	 * there is no focus or none is found; focusUp searches backward.
	 */
	public Widget focusDown() {
		if (focus != null)
			return findFocusable(focus, true);
		return null;
	}

	public Widget focusUp() {
		if (focus != null) 
			return findFocusable(focus, false);
		return null;		
	}

	public Widget focusLeft() {
		return focus;
	}
	
	public Widget focusRight() {
		return focus;
	}	

	/**
	 * An inactive widget is ignored; null clears the focus through adjustScroll.
	 */
	public final void requestFocus(Widget widget) {
		if (widget==null || widget.isActive()) {
			adjustScroll(widget, focus, wrapFocus);
		}
	}

	// Binary search for the key; it is inserted in sorted order if missing.
	private final int keyIndex(int key) {
		if (parentWindow != null) {
			return parentWindow.keyIndex(key);
		}
		
		synchronized (keyStates) {
			// Binary search over the low 32 bits as signed ints; right ends at the first entry not
			// less than key.
			int left = -1;
			int right = keyCount;
			while (right - left > 1) {
				int middle = (right + left) / 2;
				if ((int) keyStates[middle] < key) {
					left = middle;
				} else {
					right = middle;
				}
			}
			if (right != keyCount && (int) keyStates[right] == key) {
				return right;
			}
			if (keyStates.length == keyCount) {
				long[] temp = keyStates;
				keyStates = new long[keyStates.length + 20];
				System.arraycopy(temp, 0, keyStates, 0, temp.length);
			}
			// Inserts with state 0 before the first larger code and shifts the rest right: codes
			// 3, 7, 9 with key 5 give 3, 5, 7, 9 and return index 1.
			for (int i = 0; i < keyCount; ++i) {
				if (key < (int) keyStates[i]) {
					System.arraycopy(keyStates, i, keyStates, i + 1, keyCount - i);
					keyStates[i] = key & 0xffffffffL;
					++keyCount;
					return i;
				}
			}
			keyStates[keyCount] = key & 0xffffffffL;
			++keyCount;

			return keyCount - 1;
		}
	}

	/**
	 * Index -4 makes searchFocus start from the first child when going forward, or from the last
	 * when going backward.
	 */
	private  Widget findFocusable(Widget start, boolean forward)
  {
      // Set the start widget and the direction of traversal.
      this.pendingFocus=start;
      this.focusPending = true;
      this.forward=forward;

      // Search for the new focus.
      Widget newFocus = searchFocus(start, -4);

      // Clear the start widget.
      pendingFocus = null;
      return newFocus == noFocus ? null:newFocus;
  }	
	/**
	 * Adds up the child's offsets through its parents, stopping at the nearest Container, whose
	 * own offset is left out; this gives the child's position inside it. A non-scrollable
	 * Container just applies the focus. Otherwise its wrapFocus replaces scrollOnFailure and its
	 * target is moved so the child comes into view.
	 */
	private void adjustScroll(Widget child, Widget focus, boolean scrollOnFailure) {
		if (child != null) {
			float xp = child.getLeft();
			float yp = child.getTop();
			Container scrollWidget = null;
			for (Widget target = child.getParent(); target != null; target = target.getParent()) {
				xp+=target.getLeft();
				yp+=target.getTop();
				if (target instanceof Container) {
					if (!((Container) target).scrollable) {
						applyFocus(child, focus);
						return;
					}
					scrollOnFailure = (scrollWidget = (Container) target).wrapFocus;
					xp-=target.getLeft();
					yp-=target.getTop();
					break;
				}
			}
			if (scrollOnFailure&&this.focus!=child)
				applyFocus(child, focus);
			if (scrollWidget != null) {
				if (xp < -scrollWidget.targetX)
					scrollWidget.targetX = (int) -xp;
				if ((xp 
						+ child.getRight()) > (scrollWidget.getRight() - (scrollWidget.getPadding() << 1) - scrollWidget.targetX))
					scrollWidget.targetX = (int) -(xp
							+ child.getRight() - (scrollWidget.getRight() + (scrollWidget.getPadding() << 1)));
				// Above the view: moving backward without wrapFocus adds 50 to the target;
				// otherwise the target jumps so the child sits at the top.
				if (yp <= -scrollWidget.targetY) {
					if(forward==false && scrollOnFailure==false) scrollWidget.targetY+=50;
					else scrollWidget.targetY = (int)-yp;
				}
				else if ((yp + child.getBottom()) >= (scrollWidget.getBottom() - (scrollWidget.getPadding() << 1) - scrollWidget.targetY)) {
					if(forward==true && scrollOnFailure==false) {
						if(scrollOnFailure==false) scrollWidget.targetY-=50;
					}
					else scrollWidget.targetY = (int) -(yp
						+ child.getBottom() - (scrollWidget.getBottom() + (scrollWidget.getPadding() << 1)));
				}
				else
					applyFocus(child, focus);
				// When a child other than the last focusable one ends between one pixel above the
				// bottom limit and a third of its height below it, the target moves by the rest of
				// that third. With limit 200 and a 30-high child ending at 205, the overshoot is
				// 5, so the target drops by 5.
				if(scrollWidget.keepFocusInView == true) {
					float scrollBottom=(scrollWidget.getBottom()-(scrollWidget.getPadding()<<1)-scrollWidget.targetY);
					float elementBottom=(yp+child.getBottom()-scrollBottom);
					if(scrollWidget.findLastFocusable()!=child && elementBottom>=-1 && elementBottom<child.getBottom()/3f)
						scrollWidget.targetY-=((child.getBottom()/3f)-elementBottom);
				} else
				applyFocus(child, focus);
			} else
				applyFocus(child, focus);
		} else
			applyFocus(child, focus);
	}

	/**
	 * The old and new focus get onFocusLost and onFocusGained only when they differ.
	 */
	private void applyFocus(Widget child, Widget focus) {
		GameScreen.logStream.println("Window: applyFocus - oldFocus = " + (focus==null?null:focus.toString()));
		GameScreen.logStream.println("Window: applyFocus - newFocus = " + (child==null?null:child.toString()));
		this.focus = child;

		if (focus != null && focus != child)
			focus.onFocusLost();
		if (this.focus != null)
			if (this.focus != focus)
				this.focus.onFocusGained();
	}

	/**
	 * Depth-first search. The index is a child position to start from: -4 starts at the first
	 * child going forward or the last going backward, and -3 marks a subtree visit that returns
	 * null when nothing is found. After the children, the search climbs to the parent and
	 * continues from the next sibling; at the root it restarts from the top. It ends at an active
	 * widget or back at the start.
	 */
	private final Widget searchFocus(Widget widget, int index) {
		// The start widget itself is skipped on the first call.
		if(this.focusPending)
			this.focusPending=false;       
		else
		if (widget.isActive())
			// Found a focusable widget.
			return widget;
		else if (widget == pendingFocus)
			// Return noFocus because we have reached the start widget again.
			return noFocus;

		int start;
		int limit;
		int step;

		if (forward) { // traverse right, top to bottom
			start = (index < 0)?0: index;
			limit = widget.children.size();
			step = 1;
		}
		else {// traverse left, bottom to top 
			start = (index < -1 )?(widget.children.size()-1):index;
			limit = -1;
			step = -1 ;
		}

		Widget result;
		// Search for widget with focus.
		for (int i=start;i!=limit;i+=step) {
			if((result = searchFocus((Widget)widget.children.elementAt(i), -3))!=null) {
				return result;
			}
		}

		// If the children were checked then move to a different branch.
		if(index == -3) return null;

		// Move up the hierarchy and search up/down.
		if(widget.getParent()==null)
			return searchFocus(widget, -4);
		else 
			return searchFocus(widget.getParent(), widget.getParent().children.indexOf(widget)+(forward?1:-1));
	}	
	public final void setTag(int tag, int id, Object data) {
		this.tag = tag;
		this.id = id;
		this.data = data;
	}

	public final int getTag() {
		return tag;
	}

	public final int getId() {
		return id;
	}

	public final Object getData() {
		return data;
	}

	/**
	 * Dispatches on the hash of the name and unboxes arguments by position; any call that returns
	 * nothing here, matched or not, then also goes to super.callMethod.
	 */
	public Object callMethod(String name, Object[] args, ScriptContext context) {
		int hash = name.hashCode();
		if (hash == -2359920) {
			detach();
		} else if (hash == -1385188430) {
			attach((Container) args[0]);
		} else if (hash == 1994661419) {
			return new Integer(getId());
		} else if (hash == 1836862199) {
			return getData();
		} else if (hash == 1772908070) {
			return new Boolean(isScrollable());
		} else if (hash == -1164289460) {
			return new Boolean(keepFocusInView);
		} else if (hash == 1540949928) {
			return new Boolean(isWrapFocus());
		} else if (hash == 363929662) {
			return getParentWindow();
		} else if (hash == 1953430306) {
			return getFocus();
		} else if (hash == 556729336) {
			return new Integer(keyToDirection(((Long) args[0]).longValue()));
		} else if (hash == 1727031576) {
			return new Integer(getKeyPressCount(((Integer) args[0]).intValue()));
		} else if (hash == -75149837) {
			return getSlot(((Integer) args[0]).intValue());
		} else if (hash == 1846953478) {
			return new Integer(getTag());
		} else if (hash == 1045226375) {
			return findFocusable((Widget) args[0], ((Boolean) args[1]).booleanValue());
		} else if (hash == 78018398) {
			setScrollable(((Boolean) args[0]).booleanValue());
		} else if (hash == 1552324996) {
			keepFocusInView = ((Boolean) args[0]).booleanValue();
		} else if (hash == 2133450096) {
			setWrapFocus(((Boolean) args[0]).booleanValue());
		} else if (hash == 1392317846) {
			// A NullMarker argument stands for null.
			if (args[0] instanceof NullMarker) {
				requestFocus(null);
			} else {
				requestFocus((Widget) args[0]);
			}
		} else if (hash == "setFocusDown".hashCode()) {
			focusDown();
		} else if (hash == "setFocusUp".hashCode()) {
			focusUp();
		} else if (hash == "setFocusLeft".hashCode()) {
			focusLeft();
		} else if (hash == "setFocusRight".hashCode()) {
			focusRight();
		} else if (hash == 1815611404) {
			setKeyState(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(),
					((Boolean) args[2]).booleanValue());
		} else if (hash == 1984959743) {
			setSlot(((Integer) args[0]).intValue(), (args[1] instanceof NullMarker) ? null : (NinePatch) args[1]);
		} else if (hash == 225690691) {
			setTag(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), args[2]);
		} else if (hash == 1527980166) {
			tag = ((Integer) args[0]).intValue();
		} else if (hash == 660046809) {
			setScrollX(((Integer) args[0]).intValue());
		} else if (hash == 660046810) {
			setScrollY(((Integer) args[0]).intValue());
		} else if (hash == -436758309) {
			setTargetX(((Integer) args[0]).intValue());
		} else if (hash == -435834788) {
			setTargetY(((Integer) args[0]).intValue());
		} else if (hash == 1803477658) {
			return new Integer((int) scrollX);
		} else if (hash == 1803477659) {
			return new Integer((int) scrollY);
		} else if (hash == 174165095) {
			return new Integer((int) targetX);
		} else if (hash == 175088616) {
			return new Integer((int) targetY);
		}
		return super.callMethod(name, args, context);
	}

	public final float getScrollX() {
		return scrollX;
	}

	public final void setScrollX(int x) {
		this.scrollX = x;
	}

	public final float getScrollY() {
		return scrollY;
	}

	public final void setScrollY(int y) {
		this.scrollY = y;
	}

	public final boolean isScrollable() {
		return scrollable;
	}

	/**
	 * Also resets the current offset, but not the target.
	 */
	public final void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
		this.scrollX = 0;
		this.scrollY = 0;
	}

	public final boolean isOverflowing() {
		return measure(0, true, false) > getBottom();
	}

	public final boolean isWrapFocus() {
		return wrapFocus;
	}

	public final void setWrapFocus(boolean wrapFocus) {
		this.wrapFocus = wrapFocus;
	}

	public final void addChild(Widget child, int index) {
		savedBounds.set(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
		super.addChild(child, index);
	}

	public final void setTargetX(float targetX) {
		this.targetX = targetX;
	}

	public final float getTargetY() {
		return this.targetY;
	}

	public final void setTargetY(float targetY) {
		this.targetY = targetY;
	}
}
