package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetGrid extends Screen implements DialogListener, CommandListener {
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
        scroller.setLeft(getWidth());
        scroller.setTop(0.0F);
        scroller
                .setUpdater(new Tween(scroller, 4));
        scroller.getUpdater().setBounds(0.0F, 0.0F, 0.0F, 0.0F);
        scroller.getUpdater().setClip(-20.0F, 0.0F, 0.0F, 0.0F);
        scroller.getUpdater().setSpeed(5.0F);
        scroller.getUpdater().setTolerance(0.1F);
        scroller.getUpdater().setDamping(3.0F);
        scroller.getUpdater().start();
        this.addWidget(scroller);
        pressStartTime = System.currentTimeMillis();
        pressStartTime = 0;
    }

    public final void handleCommand(int nComId, Widget widget, Object[] args) {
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
                                    if (WNW4.WnwApp.getInstance2().isConnected() && WNW4.WnwApp.connectionAllowed)
                                        AlertWidget.getInstance().enqueueAlert(111, 3, sc_text, WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatetxt"), false);
                                    else
                                        AlertWidget.getInstance().enqueueAlert(111, 1, sc_text, WNW4.WnwApp.getInstance2().strings.getString("widgetnodeactivatetxt"), false);
                                    menuHolder.toggle(this);
                                    return;
                                } catch (Exception e) {
                                }
                            }

                            break;
                        case 7:
                            menuHolder.toggle(this);
                            if (selectedIndex > 0) {
                                dropIndex = selectedIndex;
                                movingIndex = selectedIndex;
                                return;
                            }
                            break;
                        case 8:
                            if (getParent2() != null)
                                menuHolder.toggle(this);

                            AlertWidget.getInstance().enqueueAlert(113, 1, WNW4.WnwApp.getInstance2().strings.getString("widgetcosttitle"), WNW4.WnwApp.getInstance2().strings.getString("widgetcost" + wi.widgetCost + "txt"), false);
                            break;
                        case 9:
                            openWidget(selectedIndex);
                            menuHolder.toggle(this);
                            return;
                    }

                }
        }
        super.handleCommand(nComId, widget, args);
    }

    public final void createWindowOptions() {
        GameScreen.logStream.println("WNWGrid: createWindowOptions - Creating GRID options menu");

        float w = getWidth() * 0.75F;
        float windowHeight = getHeight() * 0.75F;

        optionsMenu = new WidgetPickerPanel(0.0F, (getY() + getHeight()), w, windowHeight, "", this, this);
        menuHolder = optionsMenu;

        Widget delusagewidget = optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menumovewidget"), 7);
        delusagewidget.setName("MOVEWIDGET");
        delusagewidget.setEnabled(false);

        Widget renameusagewidget = optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menudeactivatewidget"), 6);
        renameusagewidget.setName("DEACTIVATEWIDGET");
        renameusagewidget.setEnabled(false);

        Widget settings = optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menuusagecost"), 8);
        settings.setName("WIDGETCOST");
        settings.setEnabled(false);

        Widget open = optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menuopenwidget"), 9);
        open.setName("OPENWIDGET");
        open.setEnabled(false);

        Widget delwidget = optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menudeletewidget"), 4);
        delwidget.setName("DELETEWIDGET");
        delwidget.setEnabled(false);

        Widget reb = optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menugetmorewidgets"), 1);
        reb.setName("GETMOREWIDGETS");

        optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menugeneralsettings"), 2);
        optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("menuaboutwnw"), 5);
        optionsMenu.addWidgetView(WNW4.WnwApp.getInstance2().strings.getString("generalclose"), 3);
    }

    protected final void paint(Graphics g, Container parent) {
        if (!active) optionsMenu = menuHolder;
        else {
            if (dialog.state == 2 && scroller.getUpdater().getState() != 2) {
                scroller.getUpdater().setBounds(0, 0, 0, 0);
                scroller.getUpdater().start();
                dialog.showAt((int) ((cellSize + 24) * selectedIndex + scroller.getLeft()), (getHeight() - (cellSize + 24)), cellSize, cellSize, false);
            } else if (dialog.state == 3) {
                super.reload();
                scroller.getUpdater().setBounds(0, 0, 0, 0);
                scroller.getUpdater().start();
                System.currentTimeMillis();
                createWindowOptions();
                clampScroll();
            }
        }

        if (!active || dialog.state == 1 || dialog.state == 2) {
            g.setColor(0);
            int nWidgets = WidgetInfoHelper.getInstance().getWidgetCount();

            int halfWay = (cellSize - 40) / 2;
            int off = WNW4.WnwApp.getInstance2().skin.getImage(27).getWidth();
            int down = WNW4.WnwApp.getInstance2().skin.getImage(27).getHeight();

            cellSpacing = getWidth() / 4.0F - cellSize;

            int x = ((int) ((scroller.getLeft() + cellSpacing + ((cellSize + cellSpacing) * (selectedIndex % 4)))));
            int y = ((int) ((scroller.getTop() + cellSpacing + ((selectedIndex / 4) * (cellSpacing + iconOffset + 40.0F + labelHeight)))) + 10);

            g.drawImage(WNW4.WnwApp.getInstance2().skin.getImage(25), x, y, Graphics.TOP | Graphics.LEFT);
            WNW4.WnwApp.getInstance2().setSlot(1, WNW4.WnwApp.getInstance2().strings.getString("generalselect"), false);

            for (int i = 0; i < nWidgets; i++) {
                int x_pos = ((int) ((scroller.getLeft() + cellSpacing + ((cellSize + cellSpacing) * (i % 4)) + halfWay)));

                WidgetInfo winfo = (WidgetInfo) WidgetInfoHelper.getInstance().items[i];

                if (x_pos < -cellSize + halfWay || x_pos > getWidth() + halfWay) continue;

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

                    if (wx + txtW > getWidth() - 10.0F) wx = (int) (getWidth() - 10.0F - txtW);

                    ScrollingLabel.DEFAULT_STYLES[0][3].drawAligned(g, ((WidgetInfo) WidgetInfoHelper.getInstance().items[i]).title, wx, yPos + 40 + (iconOffset << 1), txtW, labelHeight, 3);
                }

                if (WNW4.WnwApp.getInstance2().isRoaming() && !WNW4.WnwSettings.getInstance().connectRoaming || !WNW4.WnwApp.getInstance2().isRoaming() && !WNW4.WnwSettings.getInstance().connectNotRoam || WNW4.WnwSettings.getInstance().forceSuspended || !WNW4.WnwApp.getInstance2().isConnected())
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

        if (((f = (selectedIndex / 4) * (cellSpacing * 2.0F + 40.0F + iconOffset + labelHeight) + scroller.getTop() + 10.0F) > getHeight()) || f < 0) {
            float diff = f - getHeight();
            if (diff < 0) diff = 0;
            scroller.getUpdater().setBounds(0, -diff, 0, 0);
            scroller.getUpdater().setSpeed(4);
            scroller.getUpdater().start();
        }

        if (((f = ((selectedIndex / 4) + 1) * (cellSpacing * 2.0F + 40.0F + iconOffset + labelHeight) + 10.0F) > getHeight()) || f < 0) {
            float diff = f - getHeight();
            if (diff < 0) diff = 0;
            scroller.getUpdater().setBounds(0, -diff, 0, 0);
            scroller.getUpdater().setSpeed(4);
            scroller.getUpdater().start();
        }
    }

    public final void handleKey(int i, int j, boolean pointer) {
        if (pendingMenu == null && !active) {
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
                    WidgetInfoHelper.getInstance().removeWidget(movingIndex);
                    WidgetInfoHelper.getInstance().insertWidget(selectedIndex, mvw);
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
                    WidgetInfoHelper.getInstance().removeWidget(movingIndex);
                    WidgetInfoHelper.getInstance().insertWidget(selectedIndex, mvw);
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
                    WidgetInfoHelper.getInstance().removeWidget(movingIndex);
                    WidgetInfoHelper.getInstance().insertWidget(selectedIndex, mvw);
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
                    WidgetInfoHelper.getInstance().removeWidget(movingIndex);
                    WidgetInfoHelper.getInstance().insertWidget(selectedIndex, mvw);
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
                    openWidget(selectedIndex);
                    pressStartTime = 0;
                }
                return;
            }
        }
        if (!AlertWidget.getInstance().hasAlerts()) {
            if (i == 24 && j == 0 && dialog == null && pendingDialog == null && pendingOverlay == null) {
                WidgetInfo wi = (WidgetInfo) WidgetInfoHelper.getInstance().items[selectedIndex];
                if (wi != null && wi.tmoId.compareTo("gallery") != 0) {
                    optionsMenu.itemList.findByName("GETMOREWIDGETS").setEnabled(true);
                    if (!wi.active) {
                        ((ScrollingLabel) optionsMenu.itemList.findByName("OPENWIDGET")).setText(WNW4.WnwApp.getInstance2().strings.getString("menuopenactivatewidget"));
                        if (wi.usePush) {
                            optionsMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(false);
                        }
                        optionsMenu.itemList.findByName("OPENWIDGET").setEnabled(true);
                    } else {
                        ((ScrollingLabel) optionsMenu.itemList.findByName("OPENWIDGET")).setText(WNW4.WnwApp.getInstance2().strings.getString("menuopenwidget"));
                        if (wi.usePush) {
                            optionsMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(true);
                        } else {
                            optionsMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(false);
                        }
                        optionsMenu.itemList.findByName("OPENWIDGET").setEnabled(true);
                    }
                    optionsMenu.itemList.findByName("MOVEWIDGET").setEnabled(true);
                    if (wi.deletable) {
                        optionsMenu.itemList.findByName("DELETEWIDGET").setEnabled(true);
                    } else {
                        optionsMenu.itemList.findByName("DELETEWIDGET").setEnabled(false);
                    }
                    if (wi.widgetCost > 0) {
                        optionsMenu.itemList.findByName("WIDGETCOST").setEnabled(true);
                    } else {
                        optionsMenu.itemList.findByName("WIDGETCOST").setEnabled(false);
                    }
                } else {
                    optionsMenu.itemList.findByName("DELETEWIDGET").setEnabled(false);
                    if (wi.usePush) {
                        optionsMenu.itemList.findByName("DEACTIVATEWIDGET").setEnabled(false);
                    }
                    optionsMenu.itemList.findByName("OPENWIDGET").setEnabled(false);
                    optionsMenu.itemList.findByName("MOVEWIDGET").setEnabled(false);
                    optionsMenu.itemList.findByName("WIDGETCOST").setEnabled(false);
                    optionsMenu.itemList.findByName("GETMOREWIDGETS").setEnabled(false);
                }

                optionsMenu.toggle(this);
                return;
            } else {
                if ((i == 25 || i == 27) && j == 0 && dialog == null) {
                    if (pendingMenu == optionsMenu)
                        optionsMenu.toggle(this);
                    else
                        setTag(2, -10, null);
                    return;
                }
            }
        }
        super.handleKey(i, j, pointer);
    }

    public final void selectWidget(int iSel) {
        float x = scroller.getLeft();
        if (selectedIndex != iSel) {
            selectedIndex = iSel;
            scroller.getUpdater().setClip(0, 0, 0, 0);
            x = (getWidth() / 2.0F - (iSel * cellSize)) - (cellSize / 2);
            if (x > (getWidth() / 2.0F)) x = (getWidth() / 2.0F);
            if (x < -((cellSize * 20) - (getWidth() / 2.0F))) {
                x = -((cellSize * 20) - (getWidth() / 2.0F));
                scroller.getUpdater().setDamping(3.5F);
            }
        }
        scroller.getUpdater().setBounds(x, getHeight(), 0, 0);
        scroller.getUpdater().setSpeed(4);
        scroller.getUpdater().start();
        active = true;
        super.selectWidget(iSel);
    }

    public final void reload() {
        super.reload();
        setDragTarget(null);
        scroller.getUpdater().setBounds(0, 0, 0, 0);
        scroller.getUpdater().start();
        System.currentTimeMillis();
        createWindowOptions();
        clampScroll();
    }
}
