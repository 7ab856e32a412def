/*
 * Home screen that owns the options menu, the open widget window and the threads that load, update
 * or delete widgets. Keys, focus moves and painting pass through it. Script hooks may override
 * focus, a routed widget also receives keys, and paint detects long presses that start widget
 * moving. Alert results, keyed by the shared AlertWidget's alertId, drive most actions.
 * resetScreen returns the screen to idle.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen extends Container implements DialogListener, CommandListener {
   WidgetPickerPanel menu;
   WidgetPickerPanel activeMenu;

   /**
    * The widget window shown over the home screen, or null. selectWidget needs it set first.
    */
   public WidgetWindow focusWidget;
   public static Image blankImage = null;
   int cellSize = 58;
   /**
    * Index into the WidgetInfoHelper items. Index 0 is never offered for deleting or moving.
    */
   int selectedIndex = 3;
   /**
    * -1 when no widget is being moved. A long press sets it together with dropIndex.
    */
   int movingIndex = -1;
   /**
    * When true, keys reach focusWidget as well as this container, and keyIndex still works while a
    * widget is open.
    */
   public boolean inputRouted = false;
   public static boolean busy = false;
   /**
    * Start of the current press in milliseconds. 0 means no press is being timed.
    */
   protected long pressStartTime = 0L;
   int dropIndex = 0;
   private CarrierCheckTask refreshTask = null;
   private Timer refreshTimer = null;
   public GalleryLoader galleryLoader = null;
   /**
    * The running loader thread. While it is non-null, keyIndex starts nothing.
    */
   public Thread loader = null;
   Screen listener = this;

   /**
    * The sprite is named so that hideLoading and resetScreen can find it. Skin slot 3 is emptied
    * after the sprite takes its image.
    */
   public static void showLoading(Widget widget) {
      TiledImageSprite loadingIcon = new TiledImageSprite((widget.getParent().getRight() - 36.0F) / 2.0F, (widget.getParent().getBottom() - 25.0F) / 2.0F, 36.0F, 36.0F, WNW4.WnwApp.getInstance2().skin.getImage(3), 8, false);
      widget.getParent().addChild(loadingIcon);
      WNW4.WnwApp.getInstance2().skin.setImage(3, null);
      loadingIcon.setName("LoadingIcon");
      loadingIcon.setUpdater(new Tween(loadingIcon, 8));
      loadingIcon.getUpdater().setStartFrame(0);
      loadingIcon.getUpdater().setEndFrame(8);
      loadingIcon.getUpdater().setLooping(true);
      loadingIcon.getUpdater().start();
   }

   public static void hideLoading(Widget widget) {
      if(widget.getParent().findByName("LoadingIcon") != null) {
         widget.getParent().removeChild(widget.getParent().findByName("LoadingIcon"));
      }

   }

   static {
      try {
         // blank widget image shown at 80% of its size
         float scale = 0.8F;
         blankImage = Image.createImage("/WNW4/res/WNW/blankwidget.png");
         // For example, a 100x60 image becomes 80x48. If IOException is thrown, blankImage stays
         // null.
         blankImage = ImageUtil.resizeImage(blankImage, (int) (blankImage.getWidth() * scale), (int) (blankImage.getHeight() * scale), 1);
      } catch (IOException ignored) {
         ;
      }
   }

   public Screen(int x, int y, int width, int height) {
      super(x, y, width, height);
      AlertWidget.getInstance().addListener(this);
      WNW4.WnwApp.getInstance2().setSoftKeys(WNW4.WnwApp.getInstance2().strings, "generaloptions", null, "generalclose", false);
      this.buildMenu();

      // The carrier check runs only on the TMO network: first after 60 seconds, then every hour.
      if(OperatorResolver.getInstance().resolveCarrier(WNW4.WnwApp.getInstance2().cmccCode, WNW4.WnwApp.getInstance2().cmncCode).compareTo("TMO") == 0) {
         this.refreshTimer = new Timer();
         this.refreshTask = new CarrierCheckTask(this, this);
         this.refreshTimer.schedule(this.refreshTask, 60000L, 3600000L);
      }

      // selectedIndex starts at 0 here, which overrides the field's initial value of 3.
      this.selectedIndex = 0;
   }

   public void buildMenu() {
      // The menu starts just below the visible area, at y = top + bottom, at 75% of the screen
      // size. Each item's id comes back as the ScrollingLabel mode in onItemEvent.
      this.activeMenu = this.menu = new WidgetPickerPanel(0.0F, this.getTop() + this.getBottom(), this.getRight() * 0.75F, this.getBottom() * 0.75F, "", this, this);
      this.menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menugetmorewidgets"), 1);
      this.menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menudeletewidget"), 4);
      this.menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menugeneralsettings"), 2);
      this.menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuaboutwnw"), 5);
      this.menu.addItem(WNW4.WnwApp.getInstance2().strings.getString("menuback"), 3);
   }

   /**
    * Only command -1 from a ScrollingLabel is handled. Each branch toggles the menu closed, except
    * the delete branch when it returns early.
    */
   public void onItemEvent(int command, Widget source, Object[] args) {
      switch(command) {
      case -1:
         if(source instanceof ScrollingLabel) {
            switch(((ScrollingLabel)source).getMode()) {
            case 1:
               this.activeMenu.toggle(this);
               ((Screen)WNW4.WnwApp.getInstance2().game).keyIndex(0);
               return;
            case 2:
               this.activeMenu.toggle(this);
               new SettingsWindow(0, WNW4.WnwApp.topBarHeight, (int) this.getRight(), (int) this.getBottom());
               return;
            case 3:
               this.activeMenu.toggle(this);
               WNW4.WnwApp.getInstance2().setState(-10);
               return;
            case 4:
               try {
                  if(this.selectedIndex == 0) {
                     return;
                  }

                  // Online, confirmation alert 101 is queued with type 3. Offline, it is queued
                  // with type 1 and the no-delete text. onAlertResult acts on 101 only for button
                  // 4.
                  if(WNW4.WnwApp.getInstance2().checkNetwork() && WNW4.WnwApp.connectionAllowed) {
                     AlertWidget.getInstance().enqueueAlert(101, 3, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletetitle") + " " + ((WidgetInfo)WidgetInfoHelper.getInstance().items[this.selectedIndex]).title, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletetxt"), false);
                  } else {
                     AlertWidget.getInstance().enqueueAlert(101, 1, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletetitle") + " " + ((WidgetInfo)WidgetInfoHelper.getInstance().items[this.selectedIndex]).title, WNW4.WnwApp.getInstance2().strings.getString("widgetnodeletetxt"), false);
                  }

                  this.activeMenu.toggle(this);
                  return;
               } catch (Exception ignored) {
                  // Failures such as an out-of-range selectedIndex end the handler without
                  // toggling the menu.
                  return;
               }
            case 5:
               this.activeMenu.toggle(this);
               WNW4.WnwApp.getInstance2().setState(20);
            }
         }
      }

   }

   protected void paint(Graphics graphics, Container container) {
      // Soft keys are restored only when no widget, alert or parent window is using them.
      if(this.focusWidget == null && !AlertWidget.getInstance().isShowing() && this.getParentWindow() == null) {
         WNW4.WnwApp.getInstance2().setSlot(0, WNW4.WnwApp.getInstance2().strings.getString("generaloptions"), false);
         WNW4.WnwApp.getInstance2().setSlot(2, WNW4.WnwApp.getInstance2().strings.getString("generalclose"), false);
      }

      // Tag 2 closes the menu when there is a parent window, then switches the app to this
      // screen's id and data.
      if(this.getTag() == 2) {
         if(this.parentWindow != null) {
            this.menu.toggle(this);
         }

         WNW4.WnwApp.getInstance2().switchTo(this.getId(), this.getData());
      }

      this.paintChildren(graphics, this);
      // The long-press check runs only when no move is in progress and no alert is showing. For
      // example, pressStartTime 10000 seen at 12001 ms with selectedIndex 2 sets movingIndex and
      // dropIndex to 2.
      if(this.movingIndex != -1) {
         WNW4.WnwApp.getInstance2().setSoftKeys(WNW4.WnwApp.getInstance2().strings, null, "generalok", "generalcancel", false);
         System.currentTimeMillis();
      } else if(AlertWidget.getInstance().isShowing()) {
         System.currentTimeMillis();
      } else if(this.pressStartTime > 0L && System.currentTimeMillis() - this.pressStartTime > 2000L && this.selectedIndex > 0) {
         // long press on a widget
         this.dropIndex = this.selectedIndex;
         this.movingIndex = this.selectedIndex;
      }

   }

   public void setKeyState(int key, int state, boolean pressed) {
      // Routed input reaches the focused widget first, then this container's normal handling.
      if(this.inputRouted) {
         this.focusWidget.setKeyState(key, state, pressed);
         super.setKeyState(key, state, pressed);
      } else {
         super.setKeyState(key, state, pressed);
      }
   }

   public final void keyIndex(int index) {
      // Accepts indices 0 to 20 only, and only when no widget is open or input is routed to it.
      if((this.focusWidget == null || this.inputRouted) && index >= 0 && index <= 20) {
         // Returns silently when the network check fails, or when settings force suspension while
         // a csd document exists.
         if(!WNW4.WnwApp.getInstance2().checkNetwork() || WNW4.WnwSettings.getInstance().forceSuspended && WNW4.WnwSettings.getInstance().csdDocument != null) {
            return;
         }

         // Away from the TMO network the user gets alert 1002 instead of a loader.
         if(OperatorResolver.getInstance().resolveCarrier(WNW4.WnwApp.getInstance2().mobileCountryCode, WNW4.WnwApp.getInstance2().mobileNetworkCode).compareTo("TMO") != 0) {
            AlertWidget.getInstance().enqueueAlert(1002, 10, "web\'n\'walk", WNW4.WnwApp.getInstance2().strings.getString("alertnottmonatcotxt"), false);
            return;
         }

         if(this.loader != null) {
            return;
         }

         // An open widget whose updater is not in state 2 is torn down before the new loader
         // starts.
         if(this.focusWidget != null && this.focusWidget.getUpdater() != null && this.focusWidget.getUpdater().getState() != 2) {
            this.resetScreen();
         }

         // Later calls return early until loader is cleared, for example by resetScreen.
         this.loader = new WidgetUpdateThread(this, index);
         this.loader.start();
      }

   }

   public void selectWidget(int index) {
      // Both slots get popup skin 3. The window's bounds start at y = bottom, just below the
      // screen, while openBounds is set to the full screen.
      this.focusWidget.setSlot(0, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[3]);
      this.focusWidget.setSlot(1, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[3]);
      this.focusWidget.setBounds(0.0F, this.getBottom(), this.getRight(), this.getBottom(), true);
      Rect bounds = this.focusWidget.openBounds;
      float right = this.getRight();
      float bottom = this.getBottom();
      bounds.left = 0.0F + 0.0F;
      bounds.top = 0.0F + 0.0F;
      bounds.right = right + 0.0F;
      bounds.bottom = bottom + 0.0F;
      this.focusWidget.keyIndex(1);
      this.addChild(this.focusWidget);
      if(this.getFocus() == null) {
         this.requestFocus(this.focusWidget.findFirstFocusable());
      }

      // Opening a widget that has soft alerts clears its banner image and saves the record.
      if(((WidgetInfo)WidgetInfoHelper.getInstance().items[index]).hasSoftAlerts) {
         ((WidgetInfo)WidgetInfoHelper.getInstance().items[index]).bannerImage = null;
         WidgetInfoHelper.getInstance().saveWidget((WidgetInfo)WidgetInfoHelper.getInstance().items[index], false);
      }

   }

   public void resetScreen() {
      if(this.focusWidget != null) {
         this.removeChild(this.focusWidget);
      }

      if(this.findByName("LoadingIcon") != null) {
         this.removeChild(this.findByName("LoadingIcon"));
      }

      WNW4.WnwApp.getInstance2().resetScripting();
      this.inputRouted = false;
      // Listeners are cleared and then re-added, so exactly the app and this screen remain, each
      // once.
      AlertWidget.getInstance().clearListeners();
      AlertWidget.getInstance().addListener(WNW4.WnwApp.getInstance2());
      AlertWidget.getInstance().addListener(this);
      this.focusWidget = null;
      this.requestFocus(null);
      // Clearing both loader fields lets keyIndex start a new loader.
      this.loader = null;
      this.galleryLoader = null;
      System.gc();
   }

   public final void onPointerDragged(int x, int y) {
      super.onPointerDragged(x, y);
   }

   public final void onPointerPressed(int x, int y) {
      super.onPointerPressed(x, y);
   }

   public final void onPointerReleased(int x, int y) {
      super.onPointerReleased(x, y);
   }

   public final void onAlertResult(AlertWidget dialog, int button) {

      // Alert 111 with button 4 starts deactivation, but not while input is routed to a widget.
      if(AlertWidget.getInstance().alertId == 111 && button == 4 && !this.inputRouted) {
         new WidgetDeactivateThread(this).start();
      }

      // Alert 101 is the delete confirmation from the menu. Button 4 shows the deleting alert 102
      // and starts StartupLoader.
      if(AlertWidget.getInstance().alertId == 101 && button == 4) {
         try {
            AlertWidget.getInstance().enqueueAlert(102, -1, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletingtitle"), WNW4.WnwApp.getInstance2().strings.getString("widgetdeletingtxt"), true);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.startDelete();
      }

      // Cancelling progress alert 106 sets cancelRequested and interrupts installThread.
      // InstallWidgetThread responds by closing the alert and deleting the widget's files.
      if(AlertWidget.getInstance().alertId == 106 && button == 2) {
         WidgetInfoHelper.cancelRequested = true;
         WidgetGallery.installThread.interrupt();
         return;
      }

      // Alert 108 with button 1 also removes the widget from the gallery categories before
      // deleting, then resets the screen.
      if(AlertWidget.getInstance().alertId == 108 && button == 1) {
         try {
            AlertWidget.getInstance().enqueueAlert(102, -1, WNW4.WnwApp.getInstance2().strings.getString("widgetdeletingtitle"), WNW4.WnwApp.getInstance2().strings.getString("widgetdeletingtxt"), true);
         } catch (Exception e) {
            e.printStackTrace();
         }

         (new WidgetGallery()).removeWidgetFromCategories((WidgetInfo)WidgetInfoHelper.getInstance().get(this.selectedIndex));
         this.startDelete();
         this.resetScreen();
      }

      if(AlertWidget.getInstance().alertId == 107 && button == 2) {
         this.resetScreen();
      }

      if(AlertWidget.getInstance().alertId == 103 && button == 1024) {
         // The index is found with indexOf on get(selectedIndex) instead of using selectedIndex
         // directly.
         this.focusWidget = new WidgetWindow(0.0F, 0.0F, this.getRight(), this.getBottom(), (WidgetInfo)WidgetInfoHelper.getInstance().items[WidgetInfoHelper.getInstance().indexOf(WidgetInfoHelper.getInstance().get(this.selectedIndex))], this.listener);
         this.selectWidget(WidgetInfoHelper.getInstance().indexOf(WidgetInfoHelper.getInstance().get(this.selectedIndex)));
         this.focusWidget.setSlot(0, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[3]);
         this.focusWidget.setSlot(1, WNW4.WnwApp.getInstance2().skin.getPopupSkins()[3]);
      }

      // Only button 512 on alert 103 or 107 goes on to the update. For example, 107 with button 2
      // has already reset above and returns here.
      if(AlertWidget.getInstance().alertId != 103 && AlertWidget.getInstance().alertId != 107 || button != 512) {
         return;
      }

      // The upgrade data comes from upgrade.json in the widget's tmoId folder. Any failure in this
      // block removes this screen as an alert listener.
      try {
         WidgetInfo widget;
         (widget = (WidgetInfo)WidgetInfoHelper.getInstance().get(this.selectedIndex)).upgradeInfo = FileHelper.getInstance().loadJson(widget.tmoId + "/upgrade.json");
         widget.upgradeInfo.get("widgetindex");
         // The update thread is stored as WidgetGallery.installThread, so cancelling alert 106
         // interrupts it.
         AlertWidget.getInstance().enqueueAlert(106, 2, WNW4.WnwApp.getInstance2().strings.getString("widgetupdatingtitle") + " " + widget.title, WNW4.WnwApp.getInstance2().strings.getString("widgetupdatingtxt"), true);
         AlertWidget.getInstance().showNextAlert();
         (WidgetGallery.installThread = new UpdateWidgetThread(this, widget)).start();
         return;
      } catch (Exception e) {
         AlertWidget.getInstance().removeListener(this);
      }
   }

   private void startDelete() {
      // Deletion runs on a StartupLoader thread that is given this screen.
      new StartupLoader(this).start();
   }

   protected final void dispatchKey(long keyState) {
      // The open widget may consume the key for scrolling. Only keys it does not consume get the
      // default dispatch.
      if(this.focusWidget != null && this.focusWidget.handleScrollKey(keyState)) {
         ;
      } else {
         super.dispatchKey(keyState);
      }
   }

   public final Widget focusDown() {
      Object result;
      // A script result that is not an Integer overrides navigation: NullMarker means no widget,
      // and anything else is the target. An Integer, including the -1 from an undefined or failing
      // hook, or a null result, falls back to the default move.
      if((result = lookupScriptFunction("onFocusDown")) != null && !(result instanceof Integer)) {
         return (result instanceof NullMarker)?null:(Widget)result;
      } else {
         return super.focusDown();
      }
   }

   public final Widget focusLeft() {
      Object result;
      if((result = lookupScriptFunction("onFocusLeft")) != null && !(result instanceof Integer)) {
         return (result instanceof NullMarker)?null:(Widget)result;
      } else {
         return super.focusLeft();
      }
   }

   public final Widget focusRight() {
      Object result;
      if((result = lookupScriptFunction("onFocusRight")) != null && !(result instanceof Integer)) {
         return (result instanceof NullMarker)?null:(Widget)result;
      } else {
         return super.focusRight();
      }
   }

   public final Widget focusUp() {
      Object result;
      if((result = lookupScriptFunction("onFocusUp")) != null && !(result instanceof Integer)) {
         return (result instanceof NullMarker)?null:(Widget)result;
      } else {
         return super.focusUp();
      }
   }

   // calls the named script function if the loaded script defines it, else returns Integer(-1)
   private static Object lookupScriptFunction(String functionName) {
      Record function = null;
      // The hook is a function child element whose name attribute matches.
      if(WNW4.WnwApp.getInstance2().getScriptRunner() != null) {
         function = XmlNode.findChildByAttribute(WNW4.WnwApp.getInstance2().getScriptRunner().getElement(), "function", "name", functionName);
      }

      // Context, scope, runner and function must all exist before the call.
      if(WNW4.WnwApp.getInstance2().getScriptContext() != null && WNW4.WnwApp.getInstance2().getScriptScope() != null && WNW4.WnwApp.getInstance2().getScriptRunner() != null && function != null) {
         try {
            return WNW4.WnwApp.getInstance2().getScriptRunner().callMethod(functionName, null, WNW4.WnwApp.getInstance2().getScriptScope());
         } catch (Exception e) {
            e.printStackTrace();
         } catch (Error e) {
            e.printStackTrace();
            // After an Error the app is reinitialised. As with an Exception, the result is
            // Integer(-1).
            WNW4.WnwApp.getInstance2().onInit();
         }
      }

      return new Integer(-1);
   }
}
