/*
 * A pop-up list panel that moves up from the bottom of the view to show selectable items and moves
 * back down to close. toggle opens it when the given root has no parent window, sizing it to its
 * visible, focusable, enabled items and capping it at the screen widget's bottom, then attaching
 * it and swapping the soft-key texts. Otherwise toggle starts the close through setPending and
 * restores the saved texts. paint moves the top toward targetTop by half the remaining gap each
 * frame and, once within 3 pixels, snaps to it and detaches any pending root.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetPickerPanel extends Container {
	public ScrollList itemList;
	private Widget screen;
	private CommandListener listener;
	/**
	 * viewHeight is the app height minus the bottom bar; targetTop is where paint moves the
	 * panel's top.
	 */
	private float viewHeight, targetTop;
	/**
	 * Soft-key texts saved on open and put back on close.
	 */
	private String[] savedTexts;
	private Object pendingRoot;

	public WidgetPickerPanel(float x, float y, float width, float height, String onSelectJs, Widget screen, CommandListener listener) {
		super(0, y, width, height);
		(this.savedTexts = new String[3])[0] = null;
		this.savedTexts[1] = null;
		this.savedTexts[2] = null;
		this.pendingRoot = null;
		this.screen = screen;
		this.listener = listener;
		this.viewHeight = WNW4.WnwApp.getInstance2().getHeight() - WNW4.WnwApp.bottomBarHeight;
		this.setSlot(0, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[0]);
		(this.itemList = new ScrollList(1.0f, 1.0f, width - 3.0f, height - 3.0f, onSelectJs, listener, 30)).setScrollBarWidth(2);
		// For example, a height of 90 gives a minimum scroll-bar height of 30.
		this.itemList.setScrollBarMinHeight((int)height / 3);
		this.itemList.setScrollBarGap(0);
		ScrollList.setDefaultSkin(WNW4.WnwApp.getInstance2().skin.getItemSkins()[5]);
		ScrollList.setPalette(new int[] { 0, 14811252, 14811252, 0 });
		this.addChild(this.itemList);
		this.itemList.setShowScrollBar(false);
	}

	protected final void paint(Graphics g, Container clip) {
		if (this.getTop() != this.targetTop) {
			// Example: top 200 and target 100 go 150, 125, 112.5, 106.25, 103.125, 101.5625, and
			// then the check below snaps the top to 100.
			this.setTop(this.getTop() + (this.targetTop - this.getTop()) / 2.0f);
		}
		if (Math.abs(this.getTop() - this.targetTop) < 3.0f) {
			this.setTop(this.targetTop);
			// Detaching waits until the panel has settled, so the close movement stays visible to
			// the end.
			if (this.pendingRoot != null) {
				((Container)this.pendingRoot).detach();
				this.pendingRoot = null;
			}
		}
		super.paint(g, clip);
		g.setColor(153, 153, 153);
		g.drawLine(0, 0, (int)this.getRight() - 1, 0);
		g.drawLine((int)this.getRight() - 1, 0, (int)this.getRight() - 1, (int)this.getBottom());
	}

	public final void toggle(Container root) {
		if (root.getParentWindow() == null) {
			final int screenBottom = (int)this.screen.getBottom();
			// The height is rebuilt from zero: each eligible item adds its bottom, or the item
			// height when its bottom is still 0.
			this.setBottom(0);
			for (int i = 0; i < this.itemList.getChildCount(); ++i) {
				if (this.itemList.getChild(i).isVisible() && this.itemList.getChild(i).isFocusable() && this.itemList.getChild(i).isEnabled()) {
					if (this.itemList.getChild(i).getBottom() == 0) {
						this.setBottom(this.getBottom() + this.itemList.getItemHeight());
					}
					else {
						this.setBottom(this.getBottom() + this.itemList.getChild(i).getBottom());
					}
				}
				// The cap is checked after every child, eligible or not; once it is reached the
				// scroll bar is shown and the loop stops.
				if (this.getBottom() > screenBottom) {
					this.setBottom(screenBottom);
					this.itemList.setShowScrollBar(true);
					break;
				}
			}
			this.itemList.setBottom(this.getBottom());
			root.requestFocus(this);
			this.pendingRoot = null;
			// Example: viewHeight 300 and a panel bottom of 120 give a targetTop of 180, so the
			// panel ends flush with the bottom bar.
			this.targetTop = (int)(this.viewHeight - this.getBottom());
			// Focus goes to the first visible, focusable, enabled item only.
			for (int i = 0; i < this.itemList.getChildCount(); ++i) {
				if (this.itemList.getChild(i).isFocusable() && this.itemList.getChild(i).isEnabled() && this.itemList.getChild(i).isVisible()) {
					this.requestFocus(this.itemList.getChild(i));
					break;
				}
			}
			root.attach(this);
			// All three texts are saved before slots 1 and 2 are overwritten, so closing can
			// restore them.
			this.savedTexts[0] = WNW4.WnwApp.getInstance2().slots[0];
			this.savedTexts[1] = WNW4.WnwApp.getInstance2().slots[1];
			this.savedTexts[2] = WNW4.WnwApp.getInstance2().slots[2];
			WNW4.WnwApp.getInstance2().setSlot(1, WNW4.WnwApp.getInstance2().strings.getString("generalselect"), false);
			WNW4.WnwApp.getInstance2().setSlot(2, WNW4.WnwApp.getInstance2().strings.getString("generalcancel"), false);
		}
		else {
			this.setPending(root);
			WNW4.WnwApp.getInstance2().setSlot(0, this.savedTexts[0], false);
			WNW4.WnwApp.getInstance2().setSlot(1, this.savedTexts[1], false);
			WNW4.WnwApp.getInstance2().setSlot(2, this.savedTexts[2], false);
		}
	}

	public final void setPending(final Object root) {
		this.pendingRoot = root;
		// A target equal to viewHeight moves the panel down to the bottom bar, where paint
		// detaches the root.
		this.targetTop = this.viewHeight;
	}

	public final Widget addItem(final String label, final int id) {
		this.itemList.addItem(label, id, this.listener);
		final Widget item = this.itemList.getLastChild();
		((ScrollingLabel)item).setTextAlign(6);
		// Each item grows the panel by 30 until the list would pass the screen's bottom; after
		// that the scroll bar is shown and the size stays fixed.
		if (this.itemList.getBottom() + 30.0f < this.screen.getBottom()) {
			this.setBottom(this.getBottom() + 30.0f);
			this.itemList.setBottom(this.itemList.getBottom() + 30.0f);
		}
		else {
			this.itemList.setShowScrollBar(true);
		}
		((ScrollingLabel)item).setPadding(2);
		((ScrollingLabel)item).setMargin(4);
		this.itemList.layoutItems();
		return item;
	}
}
