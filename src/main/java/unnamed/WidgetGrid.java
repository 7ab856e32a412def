/*
 * Draws the installed widgets as a scrolling grid of four icons per row and turns key events into
 * selection moves, reordering and an options menu. The widget list lives in the shared
 * WidgetInfoHelper items array: paint reads it on every frame, and setKeyState moves selectedIndex
 * across it. While movingIndex is set, setKeyState also carries the moved entry along with the
 * selection. After each move, clampScroll sets a target on the scroller's Tween so that the
 * selected row stays on screen. buildMenu adds the per-widget menu items disabled; key 24 enables
 * the ones that fit the selected widget before it opens the menu, and onItemEvent runs the chosen
 * action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WidgetGrid extends Screen implements DialogListener, CommandListener {
    /**
     * Zero-size, non-focusable widget. Its left and top, animated by the Tween, act as the scroll
     * offset that paint adds to every cell position.
     */
    private Widget scroller = new Widget(0.0F, 0.0F, 0.0F, 0.0F, false);

    /**
     * Gap in pixels between a cell's top and its 40-pixel icon. The label is drawn twice this
     * distance below the icon.
     */
    private int iconOffset = 5;

    /**
     * Label style line height plus 10 percent. For example, a 20-pixel line gives (int)(22.0) =
     * 22.
     */
    private int labelHeight = (int) (ScrollingLabel.DEFAULT_STYLES[0][3].getLineHeight() * 1.1F);

    /**
     * Set again on each paint to a quarter of the width minus cellSize, so that four cells and
     * their gaps fill a row. For example, width 240 and cellSize 48 give 12. clampScroll uses the
     * value from the last paint.
     */
    private float cellSpacing = 0.0F;

    /**
     * Starts the selection at index 1 when the entry at index 1 has a non-empty
     * widgetDefinitionId, and at 0 otherwise. The items array must hold a non-null entry at index
     * 1, or this lookup throws.
     */
    public WidgetGrid(int x, int y, int width, int height) {
        super(0, y, width, height);
        if (((WidgetInfo) WidgetInfoHelper.getInstance().items[1]).widgetDefinitionId
                .length() > 0)
            selectedIndex = 1;
        else
            selectedIndex = 0;
        // The scroller starts at the screen's right edge with its tween at rest. Later setBounds
        // and start calls give the tween each new target.
        scroller.setFocusable(false);
        scroller.setLeft(getRight());
        scroller.setTop(0.0F);
        scroller
                .setUpdater(new Tween(scroller, 4));
        scroller.getUpdater().setBounds(0.0F, 0.0F, 0.0F, 0.0F);
        scroller.getUpdater().setClip(-20.0F, 0.0F, 0.0F, 0.0F);
        scroller.getUpdater().setSpeed(5.0F);
        scroller.getUpdater().setTolerance(0.1F);
        scroller.getUpdater().setDamping(3.0F);
        scroller.getUpdater().start();
        this.addChild(scroller);
        pressStartTime = System.currentTimeMillis();
        pressStartTime = 0;
    }

    /**
     * Handles options-menu picks. Command -1 from a ScrollingLabel carries the item's mode. Modes
     * 6, 7, 8 and 9 match the numbers buildMenu gives to deactivate, move, cost and open. Every
     * other command and mode, and any case that does not return early, goes to the superclass.
     */
    public final void onItemEvent(int command, Widget widget, Object[] args) {
        // Read before the switch, so selectedIndex must index a non-null WidgetInfo for every
        // command.
        WidgetInfo wi = (WidgetInfo) WidgetInfoHelper.getInstance().items[selectedIndex];
        switch (command) {
            case -1:
                if (widget instanceof ScrollingLabel) {
                    switch (((ScrollingLabel) widget).getMode()) {
                        case 6:
                            // For an inactive widget, the deactivate pick does nothing here and
                            // falls through to the superclass.
                            if (wi.active) {
                                try {
                                    String title = WNW4.WnwApp.getInstance2().strings
                                            .getString("widgetdeactivatingtitle");
                                    // Builds the title from the text before the first '$', then
                                    // the widget title, then the text after the second '$'. For
                                    // example, "Stop $x$ now" with title "News" gives first 5 and
                                    // last 7, so the result is "Stop " + "News" + " now". With
                                    // only one '$' the suffix is dropped, and a leading '$' leaves
                                    // no prefix.
                                    int first = title.indexOf('$');
                                    int last = title.indexOf('$', first + 1);
                                    if (first == -1 && last == -1)
                                        title = WNW4.WnwApp.getInstance2().strings
                                                .getString("widgetdeactivatingtitle");
                                    else {
                                        if (first > 0)
                                            title = WNW4.WnwApp.getInstance2().strings
                                                    .getString("widgetdeactivatingtitle").substring(0, first);
                                        else
                                            title = "";

                                        title = title + wi.title;

                                        if (last > -1)
                                            title += (WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").substring(last + 1));
                                    }
                                    // Both branches queue alert 111. Type 3 with the deactivate
                                    // text is used only when the network check passes and
                                    // connections are allowed; otherwise type 1 with the
                                    // no-deactivate text is used.
                                    if (WNW4.WnwApp.getInstance2().checkNetwork() && WNW4.WnwApp.connectionAllowed)
                                        AlertWidget.getInstance().enqueueAlert(111, 3, title, WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatetxt"), false);
                                    else
                                        AlertWidget.getInstance().enqueueAlert(111, 1, title, WNW4.WnwApp.getInstance2().strings.getString("widgetnodeactivatetxt"), false);
                                    // Closes the menu and returns, so the superclass never sees
                                    // this pick. If any step above throws, the catch swallows the
                                    // exception and control falls through to the superclass.
                                    menu.toggle(this);
                                    return;
                                } catch (Exception e) {
                                }
                            }

                            break;
                        case 7:
                            menu.toggle(this);
                            // Only entries above index 0 can be moved. dropIndex and movingIndex
                            // both start at the selection, and a movingIndex other than -1 is what
                            // puts setKeyState into move mode.
                            if (selectedIndex > 0) {
                                dropIndex = selectedIndex;
                                movingIndex = selectedIndex;
                                return;
                            }
                            break;
                        case 8:
                            // Closes the menu only when a parent window is set. The alert text key
                            // is built from the cost, so a cost of 2 reads "widgetcost2txt".
                            if (getParentWindow() != null)
                                menu.toggle(this);

                            AlertWidget.getInstance().enqueueAlert(113, 1, WNW4.WnwApp.getInstance2().strings.getString("widgetcosttitle"), WNW4.WnwApp.getInstance2().strings.getString("widgetcost" + wi.widgetCost + "txt"), false);
                            break;
                        case 9:
                            // Opens the selected widget, closes the menu and returns before the
                            // superclass is called.
                            keyIndex(selectedIndex);
                            menu.toggle(this);
                            return;
                    }

                }
        }
        super.onItemEvent(command, widget, args);
    }

    /**
     * Creates a new panel on each call. It is placed below the screen (top at getTop() +
     * getBottom()) and is three quarters of the screen's width and height, and both menu and
     * activeMenu point to it. Per-widget items are named so that setKeyState can find them with
     * findByName; they start disabled. The last three items have no names and stay enabled.
     */
    public final void buildMenu() {
        GameScreen.logStream.println("WNWGrid: createWindowOptions - Creating GRID options menu");

        float menuWidth = getRight() * 0.75F;
        float menuHeight = getBottom() * 0.75F;

        activeMenu = new WidgetPickerPanel(0.0F, (getTop() + getBottom()), menuWidth, menuHeight, "", this, this);
        menu = activeMenu;

        Widget moveItem = activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menumovewidget"), 7);
        moveItem.setName("MOVEWIDGET");
        moveItem.setEnabled(false);

        Widget deactivateItem = activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menudeactivatewidget"), 6);
        deactivateItem.setName("DEACTIVATEWIDGET");
        deactivateItem.setEnabled(false);

        Widget costItem = activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuusagecost"), 8);
        costItem.setName("WIDGETCOST");
        costItem.setEnabled(false);

        Widget openItem = activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuopenwidget"), 9);
        openItem.setName("OPENWIDGET");
        openItem.setEnabled(false);

        Widget deleteItem = activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menudeletewidget"), 4);
        deleteItem.setName("DELETEWIDGET");
        deleteItem.setEnabled(false);

        // Starts enabled, but setKeyState sets its state again each time key 24 opens the menu.
        Widget moreItem = activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menugetmorewidgets"), 1);
        moreItem.setName("GETMOREWIDGETS");

        activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menugeneralsettings"), 2);
        activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuaboutwnw"), 5);
        activeMenu.addItem(WNW4.WnwApp.getInstance2().strings.getString("generalclose"), 3);
    }

    /**
     * When input is not routed, activeMenu simply follows menu. When it is routed, focusWidget
     * state 2 (while the tween is not in state 2) moves the scroll back to the origin and places
     * the focus widget. State 3 repeats the steps of resetScreen except requestFocus(null). The
     * grid is drawn when input is not routed or the focus widget is in state 1 or 2. The
     * superclass paints last, so child widgets appear over the grid.
     */
    protected final void paint(Graphics g, Container container) {
        if (!inputRouted) activeMenu = menu;
        else {
            if (focusWidget.state == 2 && scroller.getUpdater().getState() != 2) {
                scroller.getUpdater().setBounds(0, 0, 0, 0);
                scroller.getUpdater().start();
                // Places the focus widget in a strip along the bottom, at one (cellSize + 24) step
                // per index. For example, with cellSize 48, index 2, scroll left 0 and bottom 320,
                // this gives x 144 and y 248.
                focusWidget.setBounds((int) ((cellSize + 24) * selectedIndex + scroller.getLeft()), (getBottom() - (cellSize + 24)), cellSize, cellSize, false);
            } else if (focusWidget.state == 3) {
                super.resetScreen();
                scroller.getUpdater().setBounds(0, 0, 0, 0);
                scroller.getUpdater().start();
                System.currentTimeMillis();
                buildMenu();
                clampScroll();
            }
        }

        if (!inputRouted || focusWidget.state == 1 || focusWidget.state == 2) {
            g.setColor(0);
            int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();

            // Centers the 40-pixel icon in its cell. For example, cellSize 48 gives an inset of 4.
            int iconInset = (cellSize - 40) / 2;
            int updateIconWidth = WNW4.WnwApp.getInstance2().skin.getImage(27).getWidth();
            int updateIconHeight = WNW4.WnwApp.getInstance2().skin.getImage(27).getHeight();

            cellSpacing = getRight() / 4.0F - cellSize;

            // Cell position comes from column index % 4 and row index / 4. For example, with
            // spacing 12, cellSize 48, iconOffset 5, labelHeight 22 and zero scroll, index 5 gives
            // x = 12 + 60 = 72 and y = 12 + 79 + 10 = 101. Image 25 is the selected frame, drawn
            // before the loop.
            int x = ((int) ((scroller.getLeft() + cellSpacing + ((cellSize + cellSpacing) * (selectedIndex % 4)))));
            int y = ((int) ((scroller.getTop() + cellSpacing + ((selectedIndex / 4) * (cellSpacing + iconOffset + 40.0F + labelHeight)))) + 10);

            g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(25), x, y, Graphics.TOP | Graphics.LEFT);
            // Sets soft-key slot 1 to the select label on every frame that draws the grid.
            WNW4.WnwApp.getInstance2().setSlot(1, WNW4.WnwApp.getInstance2().strings.getString("generalselect"), false);

            for (int i = 0; i < nWidgets; i++) {
                int xPos = ((int) ((scroller.getLeft() + cellSpacing + ((cellSize + cellSpacing) * (i % 4)) + iconInset)));

                WidgetInfo winfo = (WidgetInfo) WidgetInfoHelper.getInstance().items[i];

                // Skips only cells that lie horizontally off screen. xPos already includes
                // iconInset, which is why the inset appears on both bounds.
                if (xPos < -cellSize + iconInset || xPos > getRight() + iconInset) continue;

                int yPos = ((int) ((scroller.getTop() + cellSpacing + ((i / 4) * (cellSpacing + iconOffset + 40.0F + labelHeight)))) + 10);

                // Unselected cells get frame image 24 at the cell's left edge. The selected cell
                // already has image 25.
                if (selectedIndex != i)
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(24), xPos - iconInset, yPos, Graphics.TOP | Graphics.LEFT);

                g.drawImage(winfo.iconImage, xPos, yPos + iconOffset, Graphics.TOP | Graphics.LEFT);

                if (winfo.overlay != null)
                    ScrollingLabel.getDefaultStyleAt(0, 0).drawAligned(g, winfo.overlay, xPos, yPos, 40, 40, 3);

                if (selectedIndex == i) {
                    // The label is drawn only for the selected cell. It is centered under the
                    // icon, then kept between x 5 and the right edge minus 10. For example, with
                    // xPos 10 and text width 80, wx = 10 - 20 = -10, which becomes 5. With xPos
                    // 200, width 80 and right edge 240, wx = 180, which becomes 150.
                    int txtW = ScrollingLabel.DEFAULT_STYLES[0][3].getTextWidth(winfo.title);
                    int wx = xPos + (40 - txtW) / 2;

                    if (wx < 5) wx = 5;

                    if (wx + txtW > getRight() - 10.0F) wx = (int) (getRight() - 10.0F - txtW);

                    // The label's top is yPos + 40 + 2 * iconOffset, below the icon and its
                    // offset.
                    ScrollingLabel.DEFAULT_STYLES[0][3].drawAligned(g, winfo.title, wx, yPos + 40 + (iconOffset << 1), txtW, labelHeight, 3);
                }

                // Draws image 7 over every icon when a connection is not permitted. That is the
                // case when roaming without roaming permission, when not roaming without home
                // permission, when force-suspended, or when the network check fails.
                if (WNW4.WnwApp.getInstance2().isRoaming() && !WNW4.WnwSettings.getInstance().connectRoaming || !WNW4.WnwApp.getInstance2().isRoaming() && !WNW4.WnwSettings.getInstance().connectNotRoam || WNW4.WnwSettings.getInstance().forceSuspended || !WNW4.WnwApp.getInstance2().checkNetwork())
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(7), xPos, yPos + iconOffset, Graphics.TOP | Graphics.LEFT);

                // During a move, every icon except the one being moved gets image 39.
                if (movingIndex != -1 && movingIndex != i)
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(39), xPos, yPos + iconOffset, Graphics.TOP | Graphics.LEFT);

                // The banner sits at the top right of the icon, with its left edge at 40 minus 0.8
                // of its width and raised by a third of its height. It is hidden when an update is
                // available.
                if (winfo.bannerImage != null && !winfo.hasUpdateAvailable)
                    g.drawImage(winfo.bannerImage, xPos + (40 - ((int) (winfo.bannerImage.getWidth() * 0.8F))), yPos - winfo.bannerImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);

                // Draws a grey 6-by-2 bar under the icon, at x 17 to 23 of 40, for inactive
                // widgets.
                if (!winfo.active) {
                    g.setColor(100, 100, 100);
                    g.fillRect(xPos + 17, yPos + 40 + 8, 6, 2);
                }

                // The update badge uses the banner's placement, and appears only when an update
                // exists and userActionType is nonzero.
                if (winfo.hasUpdateAvailable && winfo.userActionType != 0)
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(27), xPos + (40 - ((int) (updateIconWidth * 0.8F))), yPos - updateIconHeight / 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        super.paint(g, container);
    }

    // scrolls so that the row of the selected widget stays inside the visible area
    private void clampScroll() {
        float rowY;

        // Takes the selected row's top as row times (2 * spacing + 40 + iconOffset + labelHeight),
        // plus the scroll top and 10. If that lies past the bottom, the tween targets y = -(rowY -
        // bottom). For example, with a pitch of 91, row 3, zero scroll and bottom 250, rowY is 283
        // and the target is -33. A negative rowY clamps diff to 0, so the grid scrolls back to the
        // top.
        if (((rowY = (selectedIndex / 4) * (cellSpacing * 2.0F + 40.0F + iconOffset + labelHeight) + scroller.getTop() + 10.0F) > getBottom()) || rowY < 0) {
            float diff = rowY - getBottom();
            if (diff < 0) diff = 0;
            scroller.getUpdater().setBounds(0, -diff, 0, 0);
            scroller.getUpdater().setSpeed(4);
            scroller.getUpdater().start();
        }

        // Checks the row's lower edge, row + 1 pitches plus 10, without the scroll offset. When it
        // fires it sets the target again and replaces the first one. For example, row 3 with pitch
        // 91 and bottom 250 gives 374, so the target is -124.
        if (((rowY = ((selectedIndex / 4) + 1) * (cellSpacing * 2.0F + 40.0F + iconOffset + labelHeight) + 10.0F) > getBottom()) || rowY < 0) {
            float diff = rowY - getBottom();
            if (diff < 0) diff = 0;
            scroller.getUpdater().setBounds(0, -diff, 0, 0);
            scroller.getUpdater().setSpeed(4);
            scroller.getUpdater().start();
        }
    }

    public final void setKeyState(int key, int action, boolean repeat) {
        // Grid navigation runs only with no parent window and unrouted input. Keys that no branch
        // here handles reach the menu and alert section, and then the superclass.
        if (parentWindow == null && !inputRouted) {
            if (key == 2 && action == 0) {
                // Key 2 steps back within the row. From the first cell of a row it wraps to column
                // 3 of the same row, capped at the last widget. For example, with 7 widgets, index
                // 4 wraps to 7, which is capped to 6.
                int row = selectedIndex / 4;
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
                if (selectedIndex > (4 * row)) {
                    selectedIndex--;
                } else {
                    selectedIndex = 3 + (4 * row);
                    if (selectedIndex > (nWidgets - 1)) selectedIndex = nWidgets - 1;
                }

                // In move mode the entry follows the selection: it is removed from its old index
                // and inserted at the new one. A target of 0 is bumped to 1, so nothing is moved
                // into slot 0.
                if (movingIndex > 0) {
                    if (selectedIndex == 0) selectedIndex = 1;
                    Object movedInfo = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, movedInfo);
                    movingIndex = selectedIndex;
                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (key == 5 && action == 0) {
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
                int row = selectedIndex / 4;
                // Key 5 steps forward within the row. It wraps to the row start after column 3, or
                // after the last widget. For example, with 6 widgets, index 5 becomes 6, which
                // equals the count, so it goes to 4.
                if (selectedIndex < (3 + (4 * row))) {
                    selectedIndex++;
                    if (selectedIndex == nWidgets)
                        selectedIndex = (4 * row);
                } else {
                    selectedIndex = (4 * row);
                }

                if (movingIndex > 0) {
                    if (selectedIndex == 0) selectedIndex = 1;
                    Object movedInfo = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, movedInfo);
                    movingIndex = selectedIndex;
                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (key == 6 && action == 0) { //moving selector down a row
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
                // Adding 4 past the end wraps back toward the top and keeps the column where a
                // cell exists. For example, with 7 widgets, index 5 becomes 9; row 2 is past the
                // last row 1, so the result is 9 - 8 = 1. Index 3 becomes 7, which is still in row
                // 1, so 7 - 4 gives 3 and the selection stays put.
                int lastRowStart = (4 * (nWidgets / 4));
                selectedIndex = selectedIndex + 4;
                if (selectedIndex > (nWidgets - 1)) {
                    if (selectedIndex / 4 > (nWidgets / 4)) {
                        selectedIndex = selectedIndex - (4 * ((nWidgets / 4) + 1));
                    } else {
                        if (selectedIndex > (nWidgets - 1)) {
                            selectedIndex = selectedIndex - lastRowStart;
                        }
                    }
                }

                if (movingIndex > 0) {
                    if (selectedIndex == 0) selectedIndex = 1;
                    Object movedInfo = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, movedInfo);
                    movingIndex = selectedIndex;
                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (key == 1 && action == 0) { //moving selector up a row
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
                // A negative result is shifted into the last row by adding 4 times (count / 4 +
                // 1). If that cell does not exist, one row up is used. For example, with 7
                // widgets, index 1 becomes -3 + 8 = 5. Index 3 becomes 7, which is past 6, so the
                // result is 3.
                selectedIndex = selectedIndex - 4;
                if (selectedIndex < 0) {
                    selectedIndex = selectedIndex + (4 * ((nWidgets / 4) + 1));
                    if (selectedIndex / 4 > (nWidgets / 4)) {
                        selectedIndex = selectedIndex - (4 * ((nWidgets / 4) + 1));
                    } else {
                        if (selectedIndex > (nWidgets - 1)) {
                            selectedIndex = selectedIndex - 4;
                        }
                    }
                }
                if (movingIndex > 0) {
                    if (selectedIndex == 0) selectedIndex = 1;
                    Object movedInfo = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, movedInfo);
                    movingIndex = selectedIndex;

                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (key == 8 && action == 1 && movingIndex == -1) { //start timing the press, or mark it as held
                if (pressStartTime == 0)
                    pressStartTime = System.currentTimeMillis();
                else
                    pressStartTime = -1;
                return;
            } else if (movingIndex > -1) {
                if (key == 8 && action == 1) {
                    pressStartTime = -1;
                }
                if (key == 8 && action == 0 && pressStartTime == -1) {
                    movingIndex = -1;
                    pressStartTime = 0;
                    WidgetInfoHelper.getInstance().saveInstalledList();
                }
                if ((key == 27 || key == 23 || key == 25) && action == 0) {
                    WidgetInfo movedInfo = (WidgetInfo) WidgetInfoHelper.getInstance().items[movingIndex];
                    if (dropIndex < movingIndex) {
                        for (int v = movingIndex; v > dropIndex; v--) {
                            WidgetInfoHelper.getInstance().items[v] = WidgetInfoHelper.getInstance().items[v - 1];
                        }
                    } else {
                        for (int v = movingIndex; v < dropIndex; v++) {
                            WidgetInfoHelper.getInstance().items[v] = WidgetInfoHelper.getInstance().items[v + 1];
                        }
                    }
                    WidgetInfoHelper.getInstance().items[dropIndex] = movedInfo;
                    selectedIndex = dropIndex;

                    pressStartTime = System.currentTimeMillis();
                    movingIndex = -1;
                    pressStartTime = 0;
                    WidgetInfoHelper.getInstance().saveInstalledList();
                }
                return;
            } else if (key == 8 && action == 0) {
                // A release under 2000 ms opens the selected widget. If no press time was recorded
                // (0), the difference is the current time, so nothing opens.
                long heldMillis = System.currentTimeMillis() - pressStartTime;
                if (heldMillis < 2000) {
                    keyIndex(selectedIndex);
                    pressStartTime = 0;
                }
                return;
            }
        }
        if (!AlertWidget.getInstance().isShowing()) {
            // Key 24 opens the options menu only when there is no focus widget and no loader. It
            // first enables the items that fit the selected entry. A null or gallery entry gets
            // every per-widget item disabled, including more widgets.
            if (key == 24 && action == 0 && focusWidget == null && loader == null && galleryLoader == null) {
                WidgetInfo wi = (WidgetInfo) WidgetInfoHelper.getInstance().items[selectedIndex];
                if (wi != null && wi.tmoId.compareTo("gallery") != 0) {
                    activeMenu.itemList.findByName("GETMOREWIDGETS").setEnabled(true);
                    // For an inactive widget, the open item is relabeled as open-and-activate.
                    // Deactivate is only ever enabled for an active widget that uses push.
                    if (!wi.active) {
                        ((ScrollingLabel) activeMenu.itemList.findByName("OPENWIDGET")).setText(WNW4.WnwApp.getInstance2().strings.getString("menuopenactivatewidget"));
                        if (wi.usePush) {
                            activeMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(false);
                        }
                        activeMenu.itemList.findByName("OPENWIDGET").setEnabled(true);
                    } else {
                        ((ScrollingLabel) activeMenu.itemList.findByName("OPENWIDGET")).setText(WNW4.WnwApp.getInstance2().strings.getString("menuopenwidget"));
                        if (wi.usePush) {
                            activeMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(true);
                        } else {
                            activeMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(false);
                        }
                        activeMenu.itemList.findByName("OPENWIDGET").setEnabled(true);
                    }
                    activeMenu.itemList.findByName("MOVEWIDGET").setEnabled(true);
                    if (wi.deletable) {
                        activeMenu.itemList.findByName("DELETEWIDGET").setEnabled(true);
                    } else {
                        activeMenu.itemList.findByName("DELETEWIDGET").setEnabled(false);
                    }
                    if (wi.widgetCost > 0) {
                        activeMenu.itemList.findByName("WIDGETCOST").setEnabled(true);
                    } else {
                        activeMenu.itemList.findByName("WIDGETCOST").setEnabled(false);
                    }
                } else {
                    activeMenu.itemList.findByName("DELETEWIDGET").setEnabled(false);
                    if (wi != null && wi.usePush) {
                        activeMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(false);
                    }
                    activeMenu.itemList.findByName("OPENWIDGET").setEnabled(false);
                    activeMenu.itemList.findByName("MOVEWIDGET").setEnabled(false);
                    activeMenu.itemList.findByName("WIDGETCOST").setEnabled(false);
                    activeMenu.itemList.findByName("GETMOREWIDGETS").setEnabled(false);
                }

                activeMenu.toggle(this);
                return;
            } else {
                // Keys 25 and 27 close the menu when it is the parent window. Otherwise they call
                // setTag(2, -10, null).
                if ((key == 25 || key == 27) && action == 0 && focusWidget == null) {
                    if (parentWindow == activeMenu)
                        activeMenu.toggle(this);
                    else
                        setTag(2, -10, null);
                    return;
                }
            }
        }
        super.setKeyState(key, action, repeat);
    }

    /**
     * Targets a horizontal scroll that centers the widget at index times cellSize. The target is
     * capped at half the width and at -(20 * cellSize - half the width). For example, with width
     * 240, cellSize 48 and index 3, x = 120 - 144 - 24 = -48. Reselecting the current index keeps
     * the current x. Setting inputRouted switches paint to its routed branch.
     */
    public final void selectWidget(int index) {
        float x = scroller.getLeft();
        if (selectedIndex != index) {
            selectedIndex = index;
            scroller.getUpdater().setClip(0, 0, 0, 0);
            x = (getRight() / 2.0F - (index * cellSize)) - (cellSize / 2);
            if (x > (getRight() / 2.0F)) x = (getRight() / 2.0F);
            if (x < -((cellSize * 20) - (getRight() / 2.0F))) {
                x = -((cellSize * 20) - (getRight() / 2.0F));
                scroller.getUpdater().setDamping(3.5F);
            }
        }
        scroller.getUpdater().setBounds(x, getBottom(), 0, 0);
        scroller.getUpdater().setSpeed(4);
        scroller.getUpdater().start();
        inputRouted = true;
        super.selectWidget(index);
    }

    /**
     * Clears focus, sends the scroll back to the origin, and rebuilds the menu so that its
     * per-widget items are disabled again. It then reclamps the scroll to the selection.
     */
    public final void resetScreen() {
        super.resetScreen();
        requestFocus(null);
        scroller.getUpdater().setBounds(0, 0, 0, 0);
        scroller.getUpdater().start();
        System.currentTimeMillis();
        buildMenu();
        clampScroll();
    }
}
