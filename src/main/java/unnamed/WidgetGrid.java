package unnamed;

import javax.microedition.lcdui.Graphics;

public class WidgetGrid extends Screen implements DialogListener, CommandListener {
    private Widget scroller = new Widget(0.0F, 0.0F, 0.0F, 0.0F, false);

    private int iconOffset = 5;

    private int labelHeight = (int) (ScrollingLabel.DEFAULT_STYLES[0][3].getLineHeight() * 1.1F);

    private float cellSpacing = 0.0F;

    public WidgetGrid(int type, int x, int y, int i) {
        super(0, x, y, i);
        if (((WidgetInfo) WidgetInfoHelper.getInstance().items[1]).widgetDefinitionId
                .length() > 0)
            selectedIndex = 1;
        else
            selectedIndex = 0;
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

    public final void onItemEvent(int nComId, Widget widget, Object[] args) {
        WidgetInfo wi = (WidgetInfo) WidgetInfoHelper.getInstance().items[selectedIndex];
        switch (nComId) {
            case -1:
                if (widget instanceof ScrollingLabel) {
                    switch (((ScrollingLabel) widget).getMode()) {
                        case 6:
                            if (wi.active) {
                                try {
                                    String sc_text = WNW4.WnwApp.getInstance2().strings
                                            .getString("widgetdeactivatingtitle");
                                    int di1 = sc_text.indexOf('$');
                                    int di2 = sc_text.indexOf('$', di1 + 1);
                                    if (di1 == -1 && di2 == -1)
                                        sc_text = WNW4.WnwApp.getInstance2().strings
                                                .getString("widgetdeactivatingtitle");
                                    else {
                                        if (di1 > 0)
                                            sc_text = WNW4.WnwApp.getInstance2().strings
                                                    .getString("widgetdeactivatingtitle").substring(0, di1);
                                        else
                                            sc_text = "";

                                        sc_text = sc_text + wi.title;

                                        if (di2 > -1)
                                            sc_text += (WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").substring(di2 + 1));
                                    }
                                    if (WNW4.WnwApp.getInstance2().checkNetwork() && WNW4.WnwApp.connectionAllowed)
                                        AlertWidget.getInstance().enqueueAlert(111, 3, sc_text, WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatetxt"), false);
                                    else
                                        AlertWidget.getInstance().enqueueAlert(111, 1, sc_text, WNW4.WnwApp.getInstance2().strings.getString("widgetnodeactivatetxt"), false);
                                    menu.toggle(this);
                                    return;
                                } catch (Exception e) {
                                }
                            }

                            break;
                        case 7:
                            menu.toggle(this);
                            if (selectedIndex > 0) {
                                dropIndex = selectedIndex;
                                movingIndex = selectedIndex;
                                return;
                            }
                            break;
                        case 8:
                            if (getParentWindow() != null)
                                menu.toggle(this);

                            AlertWidget.getInstance().enqueueAlert(113, 1, WNW4.WnwApp.getInstance2().strings.getString("widgetcosttitle"), WNW4.WnwApp.getInstance2().strings.getString("widgetcost" + wi.widgetCost + "txt"), false);
                            break;
                        case 9:
                            keyIndex(selectedIndex);
                            menu.toggle(this);
                            return;
                    }

                }
        }
        super.onItemEvent(nComId, widget, args);
    }

    public final void buildMenu() {
        GameScreen.logStream.println("WNWGrid: createWindowOptions - Creating GRID options menu");

        float w = getRight() * 0.75F;
        float windowHeight = getBottom() * 0.75F;

        activeMenu = new WidgetPickerPanel(0.0F, (getTop() + getBottom()), w, windowHeight, "", this, this);
        menu = activeMenu;

        Widget delusagewidget = activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menumovewidget"), 7);
        delusagewidget.setName("MOVEWIDGET");
        delusagewidget.setEnabled(false);

        Widget renameusagewidget = activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menudeactivatewidget"), 6);
        renameusagewidget.setName("DEACTIVATEWIDGET");
        renameusagewidget.setEnabled(false);

        Widget settings = activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menuusagecost"), 8);
        settings.setName("WIDGETCOST");
        settings.setEnabled(false);

        Widget open = activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menuopenwidget"), 9);
        open.setName("OPENWIDGET");
        open.setEnabled(false);

        Widget delwidget = activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menudeletewidget"), 4);
        delwidget.setName("DELETEWIDGET");
        delwidget.setEnabled(false);

        Widget reb = activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menugetmorewidgets"), 1);
        reb.setName("GETMOREWIDGETS");

        activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menugeneralsettings"), 2);
        activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menuaboutwnw"), 5);
        activeMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("generalclose"), 3);
    }

    protected final void paint(Graphics g, Container parent) {
        if (!inputRouted) activeMenu = menu;
        else {
            if (focusWidget.state == 2 && scroller.getUpdater().getState() != 2) {
                scroller.getUpdater().setBounds(0, 0, 0, 0);
                scroller.getUpdater().start();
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

            int halfWay = (cellSize - 40) / 2;
            int off = WNW4.WnwApp.getInstance2().skin.getImage(27).getWidth();
            int down = WNW4.WnwApp.getInstance2().skin.getImage(27).getHeight();

            cellSpacing = getRight() / 4.0F - cellSize;

            int x = ((int) ((scroller.getLeft() + cellSpacing + ((cellSize + cellSpacing) * (selectedIndex % 4)))));
            int y = ((int) ((scroller.getTop() + cellSpacing + ((selectedIndex / 4) * (cellSpacing + iconOffset + 40.0F + labelHeight)))) + 10);

            g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(25), x, y, Graphics.TOP | Graphics.LEFT);
            WNW4.WnwApp.getInstance2().setSlot(1, WNW4.WnwApp.getInstance2().strings.getString("generalselect"), false);

            for (int i = 0; i < nWidgets; i++) {
                int x_pos = ((int) ((scroller.getLeft() + cellSpacing + ((cellSize + cellSpacing) * (i % 4)) + halfWay)));

                WidgetInfo winfo = (WidgetInfo) WidgetInfoHelper.getInstance().items[i];

                if (x_pos < -cellSize + halfWay || x_pos > getRight() + halfWay) continue;

                int yPos = ((int) ((scroller.getTop() + cellSpacing + ((i / 4) * (cellSpacing + iconOffset + 40.0F + labelHeight)))) + 10);

                if (selectedIndex != i)
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(24), x_pos - halfWay, yPos, Graphics.TOP | Graphics.LEFT);

                g.drawImage(winfo.iconImage, x_pos, yPos + iconOffset, Graphics.TOP | Graphics.LEFT);

                if (winfo.overlay != null)
                    ScrollingLabel.getDefaultStyleAt(0, 0).drawAligned(g, winfo.overlay, x_pos, yPos, 40, 40, 3);

                if (selectedIndex == i) {
                    int txtW = ScrollingLabel.DEFAULT_STYLES[0][3].getTextWidth(((WidgetInfo) WidgetInfoHelper.getInstance().items[i]).title);
                    int wx = x_pos + (40 - txtW) / 2;

                    if (wx < 5) wx = 5;

                    if (wx + txtW > getRight() - 10.0F) wx = (int) (getRight() - 10.0F - txtW);

                    ScrollingLabel.DEFAULT_STYLES[0][3].drawAligned(g, ((WidgetInfo) WidgetInfoHelper.getInstance().items[i]).title, wx, yPos + 40 + (iconOffset << 1), txtW, labelHeight, 3);
                }

                if (WNW4.WnwApp.getInstance2().isRoaming() && !WNW4.WnwSettings.getInstance().connectRoaming || !WNW4.WnwApp.getInstance2().isRoaming() && !WNW4.WnwSettings.getInstance().connectNotRoam || WNW4.WnwSettings.getInstance().forceSuspended || !WNW4.WnwApp.getInstance2().checkNetwork())
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(7), x_pos, yPos + iconOffset, Graphics.TOP | Graphics.LEFT);

                if (movingIndex != -1 && movingIndex != i)
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(39), x_pos, yPos + iconOffset, Graphics.TOP | Graphics.LEFT);

                if (winfo.bannerImage != null && !winfo.hasUpdateAvailable)
                    g.drawImage(winfo.bannerImage, x_pos + (40 - ((int) ((float) winfo.bannerImage.getWidth() * 0.8F))), yPos - winfo.bannerImage.getHeight() / 3, Graphics.TOP | Graphics.LEFT);

                if (!winfo.active) {
                    g.setColor(100, 100, 100);
                    g.fillRect(x_pos + 17, yPos + 40 + 8, 6, 2);
                }

                if (winfo.hasUpdateAvailable && winfo.userActionType != 0)
                    g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(27), x_pos + (40 - ((int) ((float) off * 0.8F))), yPos - down / 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        super.paint(g, parent);
    }

    // scrolls so that the row of the selected widget stays inside the visible area
    private void clampScroll() {
        float f;

        if (((f = (selectedIndex / 4) * (cellSpacing * 2.0F + 40.0F + iconOffset + labelHeight) + scroller.getTop() + 10.0F) > getBottom()) || f < 0) {
            float diff = f - getBottom();
            if (diff < 0) diff = 0;
            scroller.getUpdater().setBounds(0, -diff, 0, 0);
            scroller.getUpdater().setSpeed(4);
            scroller.getUpdater().start();
        }

        if (((f = ((selectedIndex / 4) + 1) * (cellSpacing * 2.0F + 40.0F + iconOffset + labelHeight) + 10.0F) > getBottom()) || f < 0) {
            float diff = f - getBottom();
            if (diff < 0) diff = 0;
            scroller.getUpdater().setBounds(0, -diff, 0, 0);
            scroller.getUpdater().setSpeed(4);
            scroller.getUpdater().start();
        }
    }

    public final void setKeyState(int i, int j, boolean pointer) {
        if (parentWindow == null && !inputRouted) {
            if (i == 2 && j == 0) {
                int x = selectedIndex / 4;
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
                if (selectedIndex > (4 * x)) {
                    selectedIndex--;
                } else {
                    selectedIndex = 3 + (4 * x);
                    if (selectedIndex > (nWidgets - 1)) selectedIndex = nWidgets - 1;
                }

                if (movingIndex > 0) {
                    if (selectedIndex == 0) selectedIndex = 1;
                    Object mvw = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, mvw);
                    movingIndex = selectedIndex;
                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (i == 5 && j == 0) {
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
                int x = selectedIndex / 4;
                if (selectedIndex < (3 + (4 * x))) {
                    selectedIndex++;
                    if (selectedIndex == nWidgets)
                        selectedIndex = (4 * x);
                } else {
                    selectedIndex = (4 * x);
                }

                if (movingIndex > 0) {
                    if (selectedIndex == 0) selectedIndex = 1;
                    Object mvw = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, mvw);
                    movingIndex = selectedIndex;
                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (i == 6 && j == 0) { //moving selector down a row
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
                int maxRows = (4 * (nWidgets / 4));
                selectedIndex = selectedIndex + 4;
                if (selectedIndex > (nWidgets - 1)) {
                    if (selectedIndex / 4 > (nWidgets / 4)) {
                        selectedIndex = selectedIndex - (4 * ((nWidgets / 4) + 1));
                    } else {
                        if (selectedIndex > (nWidgets - 1)) {
                            selectedIndex = selectedIndex - maxRows;
                        }
                    }
                }

                if (movingIndex > 0) {
                    if (selectedIndex == 0) selectedIndex = 1;
                    Object mvw = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, mvw);
                    movingIndex = selectedIndex;
                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (i == 1 && j == 0) { //moving selector up a row
                int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();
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
                    Object mvw = WidgetInfoHelper.getInstance().items[movingIndex];
                    WidgetInfoHelper.getInstance().remove(movingIndex);
                    WidgetInfoHelper.getInstance().insert(selectedIndex, mvw);
                    movingIndex = selectedIndex;

                }
                clampScroll();
                pressStartTime = System.currentTimeMillis();
                pressStartTime = 0;
                return;
            } else if (i == 8 && j == 1 && movingIndex == -1) { //start timing the press, or mark it as held
                if (pressStartTime == 0)
                    pressStartTime = System.currentTimeMillis();
                else
                    pressStartTime = -1;
                return;
            } else if (movingIndex > -1) {
                if (i == 8 && j == 1) {
                    pressStartTime = -1;
                }
                if (i == 8 && j == 0 && pressStartTime == -1) {
                    movingIndex = -1;
                    pressStartTime = 0;
                    WidgetInfoHelper.getInstance().saveInstalledList();
                }
                if ((i == 27 || i == 23 || i == 25) && j == 0) {
                    WidgetInfo promoVector = (WidgetInfo) WidgetInfoHelper.getInstance().items[movingIndex];
                    if (dropIndex < movingIndex) {
                        for (int v = movingIndex; v > dropIndex; v--) {
                            WidgetInfoHelper.getInstance().items[v] = WidgetInfoHelper.getInstance().items[v - 1];
                        }
                    } else {
                        for (int v = movingIndex; v < dropIndex; v++) {
                            WidgetInfoHelper.getInstance().items[v] = WidgetInfoHelper.getInstance().items[v + 1];
                        }
                    }
                    WidgetInfoHelper.getInstance().items[dropIndex] = promoVector;
                    selectedIndex = dropIndex;

                    pressStartTime = System.currentTimeMillis();
                    movingIndex = -1;
                    pressStartTime = 0;
                    WidgetInfoHelper.getInstance().saveInstalledList();
                }
                return;
            } else if (i == 8 && j == 0) {
                long v2 = System.currentTimeMillis() - pressStartTime;
                if (v2 < 2000) {
                    keyIndex(selectedIndex);
                    pressStartTime = 0;
                }
                return;
            }
        }
        if (!AlertWidget.getInstance().isShowing()) {
            if (i == 24 && j == 0 && focusWidget == null && loader == null && galleryLoader == null) {
                WidgetInfo wi = (WidgetInfo) WidgetInfoHelper.getInstance().items[selectedIndex];
                if (wi != null && wi.tmoId.compareTo("gallery") != 0) {
                    activeMenu.itemList.findByName("GETMOREWIDGETS").setEnabled(true);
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
                if ((i == 25 || i == 27) && j == 0 && focusWidget == null) {
                    if (parentWindow == activeMenu)
                        activeMenu.toggle(this);
                    else
                        setTag(2, -10, null);
                    return;
                }
            }
        }
        super.setKeyState(i, j, pointer);
    }

    public final void selectWidget(int iSel) {
        float x = scroller.getLeft();
        if (selectedIndex != iSel) {
            selectedIndex = iSel;
            scroller.getUpdater().setClip(0, 0, 0, 0);
            x = (getRight() / 2.0F - (iSel * cellSize)) - (cellSize / 2);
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
        super.selectWidget(iSel);
    }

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
