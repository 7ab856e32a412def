/*
 * Shows one widget as a window. A header strip holds the icon, the title, a refresh button and,
 * when a feed exists, a last-updated line, and below it a body container holds the widget's
 * content panel. keyIndex starts tweens and records an integer state, while paint polls those
 * tweens every frame and moves the state on once one reports 0, so opening, closing, reloading and
 * the settings view are chained through paint rather than through callbacks. Key presses, picks
 * from optionsMenu and alert results feed into keyIndex or start background tasks. The window
 * publishes itself and its containers as script variables, forwards item events to the script's
 * onProcessEvent, and answers script calls in callMethod, which also builds and drives a custom
 * scroll bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives alert results in onAlertResult, and item events from its own labels, buttons and menu
 * in onItemEvent.
 */
public class WidgetWindow extends Container implements DialogListener, CommandListener
{
  /**
   * The widget being shown. The next/previous menu actions replace it in place, and closing clears
   * its feed, assets and settings.
   */
  public WidgetInfo info = null;

  /**
   * Target rectangle for the closing tween, filled by setBounds as edges and read back through
   * width() and height() in keyIndex(2).
   */
  private Rect closeBounds = new Rect();
  Rect openBounds = new Rect();
  /**
   * Lifecycle state shared by keyIndex, paint and setKeyState. The values are 1 opening, 2
   * closing, 3 closed, 4 content sliding in, 0 idle, and 5/50/51 content sliding out before a
   * close, a reload or the settings stub. 52 means settings are sliding in and 53 that they are
   * shown.
   */
  int state = 1;
  /**
   * True while the scroll indicator is grabbed; handleScrollKey consumes keys only in this mode.
   */
  private boolean dragging = false;

  public WidgetPickerPanel optionsMenu;

  Container bodyContainer;
  Container contentPanel;
  private TextLabel titleText;
  ScrollingLabel goButton;
  private ScrollingLabel lastUpdatedLabel;

  ContactButton refreshButton;

  private Image headerImage;

  /**
   * Both are set by the script call that builds the scroll bar; scrollArea is the container whose
   * scroll position the indicator mirrors.
   */
  private Widget scrollBar = null;
  private Container scrollArea = null;


  public WidgetWindow() {
  	super(0f, 0f, 0f, 0f);
  }

  /**
   * Creates the window style at the given coordinates and size
   *
   * @param x
   * @param y
   * @param width
   * @param height
   */
  public WidgetWindow(float x, float y, float width, float height, WidgetInfo info, Screen parentScreen)
  {
  	// The window is placed at 0,0 and only width and height are used; x and y do not affect
  	// placement.
  	super(0f, 0f, width, height);

  	GameScreen.printMemory();

    // Soft keys: options on the left, nothing in the middle, close on the right.
    WNW4.WnwApp.getInstance2().skin.clearSupportImages();
    WNW4.WnwApp.getInstance2().setSoftKeys(
      WNW4.WnwApp.getInstance2().strings,
      "generaloptions", // LEFT
      null, // MIDDLE
      "generalclose",
      false
    );

    this.info = info;
    setParent(parentScreen);

    headerImage = WNW4.WnwApp.getInstance2().skin.getImage(4);
    // The body starts under the header image and takes the remaining height.
    bodyContainer = new Container(0, headerImage.getHeight(), width, (int)height - headerImage.getHeight());
    bodyContainer.setSlot(0, null);
    bodyContainer.setSlot(1, null);
    bodyContainer.setScrollable(false);
    // Must run after info and bodyContainer are set, because the menu reads info.widgetCost and
    // info.deletable and sizes itself from bodyContainer.
    createOptionsMenu();

    addChild(new TiledImageSprite(0, 0, getRight(), headerImage.getHeight(), headerImage, false));
    if(!info.noFeed && info.getFeed() != null)
    {
	    lastUpdatedLabel = new ScrollingLabel(
	      0,
	      headerImage.getHeight(),
	      getRight(),
	      (int)(WNW4.WnwApp.getInstance2().skin.getFontSets()[4][2].getLineHeight() * 1.4),
	      "Updated: Unknown",
	      this,
	      0
	    );
	    lastUpdatedLabel.setFocusable(false);
	    lastUpdatedLabel.setName("LastUpdated");
	    lastUpdatedLabel.setSlots(
	      WNW4.WnwApp.getInstance2().skin.getItemSkins()[10],
	      WNW4.WnwApp.getInstance2().skin.getItemSkins()[10],
	      WNW4.WnwApp.getInstance2().skin.getItemSkins()[10],
	      WNW4.WnwApp.getInstance2().skin.getItemSkins()[10]
	    );

	    lastUpdatedLabel.setStyles(
	      WNW4.WnwApp.getInstance2().skin.getFontSets()[4][2],
	      WNW4.WnwApp.getInstance2().skin.getFontSets()[4][2],
	      WNW4.WnwApp.getInstance2().skin.getFontSets()[4][2],
	      WNW4.WnwApp.getInstance2().skin.getFontSets()[4][2]
	    );

	    lastUpdatedLabel.setMargin(0);
	    lastUpdatedLabel.setTextAlign(10);

	    addChild(lastUpdatedLabel);

	    // Moves the body's top down past the label and reduces its bottom by the same amount, so
	    // the body and the label do not overlap.
	    bodyContainer.setTop(bodyContainer.getTop() + lastUpdatedLabel.getBottom());
	    bodyContainer.setBottom(bodyContainer.getBottom() - lastUpdatedLabel.getBottom());
	    refreshLastUpdated();
    }
    // The icon is a 31x31 sprite placed at 2.5% of the width and centred vertically in the header.
    addChild(new TiledImageSprite(getRight() * 0.025f, (headerImage.getHeight()-31)/2, 31f, 31f, info.iconImage, false));

    // The title starts to the right of the icon and leaves 37 pixels for the refresh button plus
    // margins totalling 7% of the width.
    titleText = new TextLabel(getRight() * 0.05f+31f, 0f, getRight()-(getRight() * 0.07f+31f+37f), headerImage.getHeight(), info.title);
    FontText fontText = new FontText(0xFFFFFF, 64, 0, 0);
    titleText.setStyle(0, fontText);
    titleText.setStyle(1, fontText);
    titleText.setTextAlign(6);
    setTitle(info.title);
    addChild(titleText);

    // The button uses mode -13, the same value as the menu's refresh item, so onItemEvent starts a
    // RefreshTask for either one.
    addChild(refreshButton =
      new ContactButton(
        getRight() - 37,
        (headerImage.getHeight() - 35) / 2,
        37f,
        35f,
        "",
        this,
        -13,
        WNW4.WnwApp.getInstance2().skin.getImage(6),
        8
      )
    );
    refreshButton.setName("RefreshButton");
    refreshButton.setSlot(0, null);

    // The content panel starts at the body's bottom, below the visible area, so the state-4 tween
    // slides it up to top 0.
    contentPanel = new Container(0, (int)bodyContainer.getBottom(), bodyContainer.getRight(), (int)bodyContainer.getBottom());
    contentPanel.setSlot(0, null);
    contentPanel.setSlot(1, null);
    contentPanel.setName("WidgetContent");

    bodyContainer.addChild(contentPanel);
    addChild(bodyContainer);

    // Scripts reach the window through these names; paint removes all four when the close tween
    // ends.
    WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetWindow", this);
    WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetInfo", info);
    WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetContainer", bodyContainer);
    WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetContent", contentPanel);

    // The registration is undone in paint once closing completes.
    AlertWidget.getInstance().addListener(this);
  }


  /**
   * Creates the window style at the given coordinates and size
   *
   * @param x
   * @param y
   * @param width
   * @param height
   */
  public WidgetWindow(float x, float y, float width, float height, String title)
  {
    // Plain titled window with the body inset 5 pixels on each side. It has no options menu,
    // refresh button, last-updated line or parent screen, and registers only two script variables.
    super(x, y, width, height);

    headerImage = WNW4.WnwApp.getInstance2().skin.getImage(4);
    bodyContainer = new Container(5, headerImage.getHeight(), width-10f, (int)height - headerImage.getHeight());
    bodyContainer.setSlot(0, null);
    bodyContainer.setSlot(1, null);
    bodyContainer.setScrollable(false);

    contentPanel = new Container(0, (int)bodyContainer.getBottom(), bodyContainer.getRight(), (int)bodyContainer.getBottom());
    contentPanel.setSlot(0, null);
    contentPanel.setSlot(1, null);
    contentPanel.setName("WidgetContent");

    bodyContainer.addChild(contentPanel);

    addChild(new TiledImageSprite(0, 0, getRight(), headerImage.getHeight(), headerImage, false));

    titleText = new TextLabel(getRight() * 0.02f, 0f, getRight() - (getRight() * 0.04f), getBottom() * 0.125f, title);
    FontText fontText = new FontText(0xFFFFFF, 64, 0, 0);
    titleText.setStyle(0, fontText);
    titleText.setStyle(1, fontText);
    titleText.setTextAlign(3);
    setTitle(title);
    addChild(titleText);
    addChild(bodyContainer);

    WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetWindow", this);
    WNW4.WnwApp.getInstance2().getScriptContext().setVariable("widgetContent", contentPanel);

    AlertWidget.getInstance().addListener(this);
  }

  /**
   * A title wider than the label is cut to 20 pixels less than the label's extent and given "..."
   * so the ellipsis still fits.
   */
  public final void setTitle(String title) {
    if (titleText.getStyle(0).getTextWidth(title) > titleText.getRight()) {
      titleText.setText(titleText.getStyle(0).truncateToWidth(title, (int)titleText.getRight() - 20) + "...");
      return;
    }
    titleText.setText(title);
  }

  /**
   * Starts the animation for a requested state. Each call replaces the window's own updater with a
   * fresh Tween, even for states that only animate contentPanel. A value that matches no branch,
   * such as 200, only replaces that updater.
   */
  public void keyIndex(int newState)
  {
    setUpdater(new Tween(this, 4));

    if(newState == 1)
    {
      this.state = 1;
      // Opening grows the window to openBounds and loops the refresh button's 8-frame animation.
      // Paint stops the animation when the content slide-in (state 4 or 52) ends.
      getUpdater().setBounds((int)openBounds.left, (int)openBounds.top, openBounds.width(), openBounds.height());
      getUpdater().setClip(0, 0, 0, 0);
      getUpdater().setTolerance(.1f);
      getUpdater().setSpeed(2.5f);
      getUpdater().start();

      if (refreshButton != null) {
        refreshButton.setUpdater(new Tween(refreshButton, 8));
        refreshButton.getUpdater().setStartFrame(0);
        refreshButton.getUpdater().setEndFrame(8);
        refreshButton.getUpdater().setLooping(true);
        refreshButton.getUpdater().start();
      }
    }
    else if(newState == 2)
    {
      // Closing unloads the script, shrinks the window to closeBounds, drops the widget's loaded
      // data and removes all children. Paint finishes the teardown when the tween ends.
      WNW4.WnwApp.getInstance2().unloadScript();
      this.state = 2;
      getUpdater().setBounds((int)closeBounds.left, (int)closeBounds.top, closeBounds.width(), closeBounds.height());
      getUpdater().setClip(0, 0, 0, 0);
      getUpdater().setTolerance(.1f);
      getUpdater().setSpeed(2.5f);
      getUpdater().start();

      if(info != null)
      {
        info.feed = null;
        info.assets = null;
        info.settings = null;
      }

      removeAllChildren();
    }
    else if(contentPanel != null && newState == 5 || newState == 50 || newState == 51)
    {
      // States 5, 50 and 51 show the loading indicator and slide the content 20 pixels below the
      // body's bottom. Paint chooses the follow-up once that tween finishes.
      this.state = newState;

      Screen.showLoading(this);

      if(contentPanel != null)
      {
        contentPanel.setUpdater(new Tween(contentPanel, 4));
        contentPanel.getUpdater().setBounds(contentPanel.getLeft(), (int)bodyContainer.getBottom()+20, contentPanel.getRight(), contentPanel.getBottom());
        contentPanel.getUpdater().setClip(0, 0, 0, 0);
        contentPanel.getUpdater().setTolerance(.1f);
        contentPanel.getUpdater().setSpeed(3.5f);
        contentPanel.getUpdater().start();
      }
    }
    else if(newState == 4 || newState == 52 || newState == 53)
    {
      // States 4, 52 and 53 slide the content up to top 0 with damping. If a menu window is open
      // on the parent screen, it is toggled closed.
      this.state = newState;

      if(contentPanel != null)
      {
        contentPanel.setUpdater(new Tween(contentPanel, 4));
        contentPanel.getUpdater().setBounds(contentPanel.getLeft(), 0f, contentPanel.getRight(), contentPanel.getBottom());
        contentPanel.getUpdater().setClip(0, (-15), 0, 0);
        contentPanel.getUpdater().setDamping(5f);
        contentPanel.getUpdater().setTolerance(.5f);
        contentPanel.getUpdater().setSpeed(3.5f);
        contentPanel.getUpdater().start();

        if(((Screen)getParent()).getParentWindow() != null)
        {
          ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
        }
      }
    }
  }

  /**
   * Sets the bounds used when closing, optionally also moving the window there
   *
   * @param x
   * @param y
   * @param width
   * @param height
   */
  public final void setBounds(float x, float y, float width, float height, boolean setPosition)
  {
    // Only closeBounds is updated here; width and height are turned into right and bottom edges.
    closeBounds.left = x;
    closeBounds.top = y;
    closeBounds.right = x + width;
    closeBounds.bottom = y + height;

    if(setPosition)
    {
	  // With setPosition the window moves too; setRight and setBottom receive the width and height
	  // as given.
	  setLeft(x);
	  setTop(y);
	  setRight(width);
	  setBottom(height);
    }
  }

  /**
   * Paints the window and advances its state transitions
   */
  protected void paint(Graphics g, Container target)
  {
	// The scroll indicator is repositioned every frame, before any state checks.
	updateScrollIndicator();
    // When the content slide-in finishes, the refresh spinner stops. State 4 then goes idle (0),
    // and 52 becomes 53 to mark the settings view as on screen.
    if((state == 4 || state == 52) && contentPanel != null && contentPanel.getUpdater().getState() == 0)
    {
      if (refreshButton != null && refreshButton.getUpdater() != null) {
        refreshButton.getUpdater().stop();
      }

      if(state == 4)
      {
        state = 0;
      }
      else if(state == 52)
      {
        state = 53;
      }
    }

    // When the content slide-out finishes, state 5 starts closing the window. State 50 drops to
    // idle and starts a WorkerThread to load content. State 51 fills the panel with "No Settings"
    // and a Back label (mode 400), then slides it in as state 52.
    if((state == 5 || state == 50 || state == 51)
        && contentPanel != null && contentPanel.getUpdater().getState() == 0)
    {
      if(state == 5)
      {
        keyIndex(2);
      }
      else if(state == 50)
      {
        state = 0;
        new WorkerThread(this).start();
      }
      else if(state == 51)
      {
        contentPanel.removeAllChildren();

        contentPanel.addChild(new TextLabel(0, 0, 0, 20, "No Settings"));
        ((TextLabel)contentPanel.getLastChild()).setTextAlign(3);
        contentPanel.addChild(new ScrollingLabel(
          0,
          0,
          0,
          30,
          "Back",
          this,
          400)
        );
        getParent().setVisible(true);
        ((Container)getParent()).requestFocus(contentPanel.findFirstFocusable());

        keyIndex(52);
      }
    }

    // When the opening tween ends, the content slides in and a TaskThread starts.
    if(state == 1)
    {
      if(getUpdater().getState() == 0)
      {
          keyIndex(4);
          new TaskThread(this).start();
      }
    }
    else if(state == 2)
    {
      // When the close tween ends, the state becomes 3, the loading indicator is hidden and the
      // screen's main menu is restored. The window also stops listening for alerts and removes the
      // script variables set in the constructor.
      if(getUpdater().getState() == 0)
      {
        state = 3;
        Screen.hideLoading(bodyContainer.getParent());
        ((Screen)getParent()).activeMenu = ((Screen)getParent()).menu;
        AlertWidget.getInstance().removeListener(this);

        WNW4.WnwApp.getInstance2().getScriptContext().removeVariable("widgetWindow");
        WNW4.WnwApp.getInstance2().getScriptContext().removeVariable("widgetInfo");
        WNW4.WnwApp.getInstance2().getScriptContext().removeVariable("widgetContainer");
        WNW4.WnwApp.getInstance2().getScriptContext().removeVariable("widgetContent");
      }
    }
    else {
      // In every other state, while no alert is showing, the soft-key labels are refreshed each
      // frame. The middle key is blank when the game screen has no parent window and its focus is
      // null or a ChoiceItem; otherwise it reads "select".
      if (!AlertWidget.getInstance().isShowing()) {
        WNW4.WnwApp.getInstance2().setSlot(
          0,
          WNW4.WnwApp.getInstance2().strings.getString("generaloptions"),
          false
        );
        if (WNW4.WnwApp.getInstance2().game.getParentWindow() == null && (WNW4.WnwApp.getInstance2().game.getFocus() == null || WNW4.WnwApp.getInstance2().game.getFocus() instanceof ChoiceItem)) {
          WNW4.WnwApp.getInstance2().setSlot(
            1,
            "",
            false
          );
        } else {
          WNW4.WnwApp.getInstance2().setSlot(
            1,
            WNW4.WnwApp.getInstance2().strings.getString("generalselect"),
            false
          );
        }
      }
    }
    // Children are painted after the state logic, so changes made above show in the same frame.
    super.paint(g, target);
  }

  /**
   * Code 24 opens the options menu, but only when idle (0) or closed (3) and the window's updater
   * is not in state 2. Codes 25 and 27 close the open options menu, leave the settings view by
   * reloading (53 to 50), or otherwise start closing via 5. Unmatched keys, and every key while an
   * alert is showing, go to the superclass.
   */
  public void setKeyState(int code, int action, boolean repeated) {
    if (!AlertWidget.getInstance().isShowing()) {
      if (code == 24 && action == 0 && (this.state == 0 || this.state == 3) && (getUpdater() == null || getUpdater().getState() != 2)) {
        ((Screen)getParent()).activeMenu = optionsMenu;
        ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
        return;
      } else if ((code == 25 || code == 27) && action == 0 && (getUpdater() == null || getUpdater().getState() != 2)) {
        if (((Screen)getParent()).getParentWindow() == optionsMenu) {
          ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
          return;
        } else {
          if (this.state == 53) {
            keyIndex(50);
            return;
          }
          keyIndex(5);
          return;
        }
      }
    }
    super.setKeyState(code, action, repeated);
  }

  /**
   * Reads the feed entry named widgetDefinitionId plus ".lastPublished". The month gets 1 added,
   * the year gets 1900 added, and hours and minutes are zero-padded, so hours 9 and minutes 5
   * print as "09:05". On any exception the trace is printed and the label keeps its text.
   */
  private void refreshLastUpdated() {
    try {
      // Leaves "Updated: Unknown" in place when there is no feed or no entry.
      if (info.getFeed() == null || info.getFeed().get(info.widgetDefinitionId + ".lastPublished") == null) return;
      JsonObject lastPublished = (JsonObject)info.getFeed().get(info.widgetDefinitionId + ".lastPublished");
      lastUpdatedLabel.setText("Updated: " + lastPublished.getInt("date") + "/" +
                                      (lastPublished.getInt("month") + 1) + "/" +
                                      (lastPublished.getInt("year") + 1900) + " " +
                                      (lastPublished.getInt("hours") < 10 ? ("0" + lastPublished.getInt("hours")) : "" + lastPublished.getInt("hours")) + ":" +
                                      (lastPublished.getInt("minutes") < 10 ? ("0" + lastPublished.getInt("minutes")) : "" + lastPublished.getInt("minutes")));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only event -1 from a ScrollingLabel with mode below 1000 is acted on here; mode 400 is the
   * Back label built in paint. Afterwards every event is passed to the script's onProcessEvent,
   * except on the move-widget path, which returns early.
   */
  public void onItemEvent(int eventNumber, Widget source, Object[] params) {
    switch (eventNumber) {

      case -1: {
        if (source instanceof ScrollingLabel && ((ScrollingLabel)source).getMode() < 1000) {
          // Back leaves the settings stub: it reloads content via state 50, clears focus and
          // empties the panel.
          if (((ScrollingLabel)source).getMode() == 400) {
            keyIndex(50);
            ((Container)getParent()).requestFocus(null);
            contentPanel.removeAllChildren();
          } else {
            switch (((ScrollingLabel)source).getMode()) {
              case -13: { // refresh
                new RefreshTask(this).start();
                break;
              }
              case -12: { // close
                // Close acts only when the options menu is the screen's open window.
                if (((Screen)getParent()).getParentWindow() == optionsMenu) {
                  ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                  keyIndex(5);
                }
                break;
              }
              case -11: {
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                WNW4.WnwApp.getInstance2().setState(20);
                break;
              }
              case -10: {
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                new SettingsWindow(0, WNW4.WnwApp.topBarHeight, (int)getRight(), (int)getBottom());
                break;
              }
              case -9: { // get more widgets
                if (((Screen)getParent()) != null) {
                  ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                  keyIndex(200);
                  ((Screen) WNW4.WnwApp.getInstance2().game).keyIndex(0);
                }
                break;
              }
              case -4: { // move widget
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                keyIndex(5);
                // If a widget is selected (index above 0), its index becomes both the drop and
                // moving index, and the method returns before the script is notified.
                if (((Screen)getParent()).selectedIndex > 0) {
                  ((Screen)getParent()).dropIndex = ((Screen)getParent()).selectedIndex;
                  ((Screen)getParent()).movingIndex = ((Screen)getParent()).selectedIndex;
                  return;
                }
                break;
              }
              case -3: { // usage cost
                if (((Screen)getParent()).getParentWindow() != null) {
                  ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                }
                String widgetCost = "";
                // Costs 1 to 4 map to strings; any other value leaves the alert text empty.
                switch (info.widgetCost) {
                  case 1: widgetCost = WNW4.WnwApp.getInstance2().strings.getString("widgetcost1txt"); break;
                  case 2: widgetCost = WNW4.WnwApp.getInstance2().strings.getString("widgetcost2txt"); break;
                  case 3: widgetCost = WNW4.WnwApp.getInstance2().strings.getString("widgetcost3txt"); break;
                  case 4: widgetCost = WNW4.WnwApp.getInstance2().strings.getString("widgetcost4txt"); break;
                }
                AlertWidget.getInstance().enqueueAlert(113, 1, WNW4.WnwApp.getInstance2().strings.getString("widgetcosttitle"), widgetCost, false);
                break;
              }
              case -5: { // deactivate widget
                try {
                // The widget title replaces the text from the first '$' through the second. For
                // "Deactivate $x$ now", first is 11 and last is 13, giving "Deactivate " + title +
                // " now". With a single '$', last is -1 and nothing follows the title.
                int first = WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").indexOf('$');
                int last = WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").indexOf('$', first+1);
                String deactivateTitle = "";
                if (first == -1 && last == -1) {
                  deactivateTitle = WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle");
                } else {
                  // the widget title replaces the part between the two '$' markers
                  deactivateTitle = (first > 0 ? WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").substring(0, first) : "") +
                                    info.title +
                                    (last > -1 ? WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatingtitle").substring(last+1) : "");
                }
                // Alert type 3 is used when the network is usable, type 1 otherwise. Alert id 111
                // is answered in onAlertResult.
                if (WNW4.WnwApp.getInstance2().checkNetwork() && WNW4.WnwApp.connectionAllowed) {
                  AlertWidget.getInstance().enqueueAlert(111, 3, deactivateTitle, WNW4.WnwApp.getInstance2().strings.getString("widgetdeactivatetxt"), false);
                } else {
                  AlertWidget.getInstance().enqueueAlert(111, 1, deactivateTitle, WNW4.WnwApp.getInstance2().strings.getString("widgetnodeactivatetxt"), false);
                }
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                break;
              } catch (Exception ex) {break;}
              }
              case -6: { // delete widget
                // Same network choice as deactivation, with alert id 101 and the title appended to
                // the heading.
                if (WNW4.WnwApp.getInstance2().checkNetwork() && WNW4.WnwApp.connectionAllowed) {
                  AlertWidget.getInstance().enqueueAlert(101, 3, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletetitle") + " " + info.title, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletetxt"), false);
                } else {
                  AlertWidget.getInstance().enqueueAlert(101, 1, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletetitle") + " " + info.title, WNW4.WnwApp.getInstance2().strings.getString("widgetnodeletetxt"), false);
                }
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                break;
              }
              // Stepping forward wraps from size to 1. With size 4 and position 3, next becomes 4
              // and then wraps to 1; entries with an empty widgetDefinitionId are passed over.
              case -7: { // next widget, skipping entry 0 and entries without a definition
                int position = WidgetInfoHelper.getInstance().indexOf(info);
                int next = position + 1;
                while (true) {
                  if(next == WidgetInfoHelper.getInstance().size)
                  {
                     next = 1;
                  }
                  info = (WidgetInfo)WidgetInfoHelper.getInstance().items[next];
                  if(info.widgetDefinitionId.length() > 0)
                  {
                    break;
                  }
                  next++;
                }
                // The old content is dropped, and state 50 slides the panel out before the
                // WorkerThread loads the new widget.
                contentPanel.removeAllChildren();
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                keyIndex(50);
                break;
              }
              // Stepping back wraps from 0 to size-1. From position 1, prev becomes 0 and then
              // wraps to size-1.
              case -8: { // previous widget, skipping entry 0 and entries without a definition
                int position = WidgetInfoHelper.getInstance().indexOf(info);
                int prev = position - 1;
                while (true) {
                  if(prev == 0)
                  {
                    prev = WidgetInfoHelper.getInstance().size-1;
                  }
                  info = (WidgetInfo)WidgetInfoHelper.getInstance().items[prev];
                  if(info.widgetDefinitionId.length() > 0)
                  {
                    break;
                  }
                  prev--;
                }
                contentPanel.removeAllChildren();
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                keyIndex(50);
                break;
              }
              case -1: { // widget settings
                ((Screen)getParent()).activeMenu.toggle(((Screen)getParent()));
                break;
              }
              default: {

              }
            }
          }
        }
        break;
      }
    }

    // The script is called only when context, scope and runner all exist. An Exception is printed,
    // while an Error is printed and followed by the app's onInit.
    if (WNW4.WnwApp.getInstance2().getScriptContext() != null && WNW4.WnwApp.getInstance2().getScriptScope() != null && WNW4.WnwApp.getInstance2().getScriptRunner() != null) {
      try {
        WNW4.WnwApp.getInstance2().getScriptRunner().callMethod("onProcessEvent", new Object[] {new Integer(eventNumber), source}, WNW4.WnwApp.getInstance2().getScriptScope());
      } catch (Exception e) {
        e.printStackTrace();
      } catch (Error e) {
        e.printStackTrace();

        WNW4.WnwApp.getInstance2().onInit();

      }
    }
  }

  /**
   * Builds the widget options menu
   */
  public void createOptionsMenu() {
    // The menu is placed at the body's top plus bottom and sized to 75% of the body. Each item's
    // mode is one of the onItemEvent cases, and the names set here are what callMethod looks up to
    // enable or disable items.
    optionsMenu = new WidgetPickerPanel(0, (bodyContainer.getTop() + bodyContainer.getBottom()), bodyContainer.getRight() * .75f, bodyContainer.getBottom() * .75f, "", bodyContainer, this);
    optionsMenu.setName("WIDGETOPTIONS");

    JsonObject strings = WNW4.WnwApp.getInstance2().strings;
    Widget item;
    item = optionsMenu.addItem(strings.getString("menurefresh"), -13);
    item.setName("WIDGETREFRESH");
    item = optionsMenu.addItem(strings.getString("menuwidgetsettings"), -1);
    item.setName("WIDGETSETTINGS");
    item = optionsMenu.addItem(strings.getString("menumovewidget"), -4);
    // The usage-cost item is added only for a cost above 0, and the delete item only for deletable
    // widgets.
    if (info.widgetCost > 0) { // hide usage cost information if widget is "free"
      item = optionsMenu.addItem(strings.getString("menuusagecost"), -3);
    }
    item = optionsMenu.addItem(strings.getString("menudeactivatewidget"), -5);
    item.setName("WIDGETDEACTIVATE");
    if (info.deletable) {
      item = optionsMenu.addItem(strings.getString("menudeletewidget"), -6);
    }
    item = optionsMenu.addItem(strings.getString("menugetmorewidgets"), -9);
    item = optionsMenu.addItem(strings.getString("menugeneralsettings"), -10);
    item = optionsMenu.addItem(strings.getString("menuaboutwnw"), -11);
    item = optionsMenu.addItem(strings.getString("generalclose"), -12);
  }

  public void onAlertResult(AlertWidget dialog, int button) {
    // Only button 4 on the deactivate alert (id 111) acts; it starts a ClosePanelTask.
    if (AlertWidget.getInstance().alertId == 111 && button == 4) {
      new ClosePanelTask(this).start();
    }
  }

  /**
   * Restores the indicator's normal skin (15) and ends dragging; scrollBar must already exist.
   */
  private void resetIndicator()
  {
    ((ScrollingLabel)scrollBar.findByName("Indicator")).setSlot(0, WNW4.WnwApp.getInstance2().skin.getItemSkins()[15]);
	dragging = false;
  }

  /**
   * Sizes the indicator to visible height times visible/content height, capped at the track
   * height. Its top is then scaled from scrollY. With a visible height of 200, content of 800 and
   * a track of 200, the indicator is 50 and percentage is 150/600 = 0.25, so scrollY -300 puts its
   * top 75 below the track's top.
   */
  private void updateScrollIndicator()
  {
	float percentage = 0;

	// Returns quietly until the script has built the bar.
	if (scrollBar == null) return;
	Widget scrollMid =  scrollBar.findByName("CustomMidBar");
	if (scrollMid == null) return;
	Widget scrollIndicator = scrollBar.findByName("Indicator");

	scrollIndicator.setBottom( scrollArea.getBottom() * (scrollArea.getBottom()/scrollArea.measure(0, true, false)) );
	if (scrollIndicator.getBottom() > scrollMid.getBottom())
	{
	  scrollIndicator.setBottom(scrollMid.getBottom());
	}
	percentage = (scrollMid.getBottom()-scrollIndicator.getBottom())/(scrollArea.measure(0, true, false)-scrollArea.getBottom());
	float newtop = (-scrollArea.getScrollY())*percentage;
	scrollBar.findByName("Indicator").setTop(newtop + scrollMid.getTop());
  }

  /**
   * While dragging, keys 1 and 6 move the target Y by half the visible height in opposite
   * directions. Key 2 ends the drag and focuses the child hit in the lower half of the visible
   * area. The method returns true whenever a bar exists and dragging is on, and false otherwise.
   */
  public boolean handleScrollKey(long keyCode)
  {
	  boolean consumed = false;
	  if (scrollBar != null) {
		if (dragging)
	  	{
	  	  if(keyCode == 1L)
	  	  {
	  		scrollArea.setTargetY(scrollArea.getTargetY() + scrollArea.getBottom()/2f);
	  	  }
	  	  if(keyCode == 6L)
	  	  {
	  		scrollArea.setTargetY(scrollArea.getTargetY() - scrollArea.getBottom()/2f);
	  	  }
	  	  if(keyCode == 2L && (scrollArea.isScrollable() || scrollArea.isOverflowing()))
		  {
			resetIndicator();
			// focus the child found in the lower half of the visible area
			Rect focusArea = new Rect(
			  scrollArea.getLeft()-scrollArea.getScrollX(),
			  (int)(scrollArea.getTop()-scrollArea.getScrollY() + scrollArea.getBottom() / 2f),
			  scrollArea.getLeft()-scrollArea.getScrollX() + scrollArea.getRight(),
			  (int)(scrollArea.getTop() - scrollArea.getScrollY() + scrollArea.getBottom())
			);
			((Container)getParent()).requestFocus(scrollArea.hitTest(scrollArea, 0, 0, focusArea));
		  }
		  consumed = true;
	  	}
	  }
	  return consumed;
  }

  public final Object callMethod(String name, Object[] args, ScriptContext context)
  {
  	// Names are matched by hash code alone. Only two cases return directly; every other case, and
  	// any unmatched name, continues to the superclass callMethod.
  	switch(name.hashCode())
  	{
  	  case -71232242:
  	  {
  		return new Boolean(dragging);
  	  }
  	  // Starts a drag and switches the indicator to its pressed skin (16); scrollBar must exist.
  	  case 210082353:
  	  {
  		((ScrollingLabel)scrollBar.findByName("Indicator")).setSlot(0, WNW4.WnwApp.getInstance2().skin.getItemSkins()[16]);
  		dragging = true;
  		break;
  	  }
  	  case -225598464:
  	  {
  		// Removes the bar from its parent and ends any drag; calling this again with no bar does
  		// nothing.
  		if (scrollBar != null) {
  		  scrollBar.getParent().removeChild(scrollBar);
  		  scrollBar = null;
  		  dragging = false;
  		}
  		break;
  	  }
  	  case -1011556037:
  	  {
  		// args[0] is the holder that receives a 5-pixel bar on its right edge, and args[1] is the
  		// scrolled body. The track uses mode 700 and the indicator mode 701. The indicator starts
  		// 35 high and is resized by updateScrollIndicator straight away.
  		Container holder = (Container)args[0];
  		Container body = (Container)args[1];
  		// build a scroll bar along the right edge of the given container
  		scrollBar = new Widget(holder.getRight()-5, 0, 5, holder.getBottom(), true);
  		scrollArea = body;
  		dragging = false;

  		ScrollingLabel midBar =
      		new ScrollingLabel(0, 0, 5, scrollBar.getBottom(), "", this, 700);

  	  	midBar.setName("CustomMidBar");
  	    midBar.setFocusable(false);
  		midBar.setSlots(
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[14],
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[14],
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[14],
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[14]
  		);

  	    scrollBar.addChild(midBar);

  		ScrollingLabel indicator =
      		new ScrollingLabel(midBar.getLeft(), midBar.getTop(), 5, 35, "", this, 701);

  	  	indicator.setName("Indicator");
  		indicator.setSlots(
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[15],
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[16],
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[15],
  		  WNW4.WnwApp.getInstance2().skin.getItemSkins()[15]
  		);
  		indicator.setFocusable(false);

  	    scrollBar.addChild(indicator);
  		holder.addChild(scrollBar);
  		updateScrollIndicator();
  		break;
  	  }
  	  case 355579153:
  	  {
  		// These cases enable or disable the menu items named in createOptionsMenu; the lookups
  		// depend on those names staying unchanged.
  		optionsMenu.itemList.findByName("WIDGETDEACTIVATE").setEnabled(false);
  	    break;
  	  }
  	  case -777503448:
  	  {
  		optionsMenu.itemList.findByName("WIDGETREFRESH").setEnabled(false);
  	    break;
  	  }
  	  case 1223528045:
  	  {
  		optionsMenu.itemList.findByName("WIDGETREFRESH").setEnabled(true);
  	    break;
  	  }
  	  case -1769405568:
  	  {
  		optionsMenu.itemList.findByName("WIDGETSETTINGS").setEnabled(false);
  	    break;
  	  }
  	  case 133028571:
  	  {
  		optionsMenu.itemList.findByName("WIDGETSETTINGS").setEnabled(true);
  	    break;
  	  }
  	  case -1061281364:
  	  {
  		optionsMenu.itemList.findByName("WIDGETDEACTIVATE").setEnabled(true);
  	    break;
  	  }
  	  case -579658902:
  	  {
  		// Reports whether a scroll bar currently exists.
  		return new Boolean(scrollBar != null);
  	  }
  	  case -1860477902:
  	  {
  		resetIndicator();
  		break;
  	  }
  	}

  	return super.callMethod(name, args, context);
  }

  // Static access to refreshLastUpdated() for other classes
  static void updateTimestamp(WidgetWindow window) {
    // Lets other classes in the package refresh the label without making refreshLastUpdated
    // public; it requires a window built with a feed so that lastUpdatedLabel exists.
    window.refreshLastUpdated();
  }
}
