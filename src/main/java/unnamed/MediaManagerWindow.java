/*
 * A file browser window that, on construction, records FileHelper's root and folder and makes
 * itself the app's current game container under the previous one. Item events from its list and
 * side menu open, delete or navigate entries. Opening a file, or a back key with no menu shown,
 * restores the recorded root and folder, makes the parent the game again and detaches. Delete is
 * confirmed through AlertWidget, and onAlertResult removes the file and its list entry. callMethod
 * reports the chosen path and whether the window is still attached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MediaManagerWindow extends Container
  implements DialogListener, CommandListener
{
  private WidgetPickerPanel fileMenu;
  private MediaListPopup fileList;
  private String currentPath = "";
  /**
   * Root and folder are captured at construction and restored on every exit path, so browsing does
   * not leave FileHelper moved.
   */
  private String rootPath = "";
  private String selectedFile = "";

  public final Object callMethod(String name, Object[] args, ScriptContext attributes)
  {
    switch (name.hashCode())
    {
    case -128374483:
      return this.selectedFile;
    case -748916528:
      // True until an exit removes the window from its parent and clears the parent link.
      return new Boolean(getParent() != null);
    }
    return super.callMethod(name, args, attributes);
  }

  public MediaManagerWindow(float x, float y, float width, float height)
  {
    super(0.0F, y, width, height);
    this.currentPath = FileHelper.getInstance().getFolderName();
    this.rootPath = FileHelper.getInstance().getRoot();
    GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Current file system root - ").append(this.rootPath).toString());
    GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Current file system path - ").append(this.currentPath).toString());
    // Attach to the current game first, then take its place; exits undo this by setting game back
    // to the parent.
    WNW4.WnwApp.getInstance2().game.addChild(this);
    WNW4.WnwApp.getInstance2().game = this;
    WNW4.WnwApp.getInstance2().setSoftKeys(WNW4.WnwApp.getInstance2().strings, "generaloptions", null, "menuback", false);
    WNW4.WnwApp.getInstance2().setSlot(3, "Local Files", false);
    this.fileMenu = new WidgetPickerPanel(0.0F, (int)getTop() + getBottom(), WNW4.WnwApp.sideMenuWidth, 24.0F, "Select File", this, this);
    // Ids 1 and 2 come back as label modes in onItemEvent: 1 opens the focused entry, 2 asks to
    // delete it.
    this.fileMenu.addItem("Open", 1);
    this.fileMenu.addItem("Delete", 2);
    this.fileList = new MediaListPopup(0.0F, 0.0F, getRight(), getBottom(), "", this);
    this.fileList.setFocusable(true);
    this.fileList.reload();
    // Focus goes to the first entry, so reload must leave at least one child.
    this.fileList.requestFocus(this.fileList.fileList.getChild(0));
  }

  public final void onItemEvent(int action, Widget source, Object[] args)
  {
    switch (action)
    {
    case -1:
      if ((source.getClass() != ScrollingLabel.class) && (source.getClass() != LabelWidget.class) && (source.getClass() != ContactButton.class))
        break;
      int id;
      switch (id = ((ScrollingLabel)source).getMode())
      {
      case 1:
        // The path is built before root and folder are restored, since getBasePath still reflects
        // the location being browsed.
        this.selectedFile = (FileHelper.getInstance().getBasePath() + this.fileList.getFocus().getName());
        GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Selected file - ").append(this.selectedFile).toString());
        GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Resetting file system root - ").append(this.rootPath).toString());
        GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Resetting file system path - ").append(this.currentPath).toString());
        FileHelper.getInstance().setRoot(this.rootPath);
        FileHelper.getInstance().changeDirectory(this.currentPath);
        WNW4.WnwApp.getInstance2().game = ((Container)getParent());
        getParent().removeChild(this);
        setParent(null);
        return;
      case 2:
        // Entries containing '/' are folders; only plain files get the delete prompt.
        if (this.fileList.getFocus().getName().indexOf('/') == -1)
        {
          AlertWidget.getInstance().addListener(this);
          AlertWidget.getInstance().enqueueAlert(4, 3, "Media Manager Notification", new StringBuffer("Delete File ").append(this.fileList.getFocus().getName()).append("?").toString(), false);
          AlertWidget.getInstance().showNextAlert();
        }
        return;
      default:
        this.fileMenu.setPending(this);
        // 99 goes up a folder, 98 returns to the list of roots, 90-97 pick a root
        if (id == 99)
        {
          FileHelper.getInstance().changeDirectory("..");
          this.fileList.reload();
          return;
        }
        if (id == 98)
        {
          FileHelper.getInstance().setRoot("");
          FileHelper.getInstance().changeDirectory("");
          this.fileList.reload();
          return;
        }
        // Ids 90 to 97 inclusive pick a root: with id 92 the focused entry's name becomes the new
        // root.
        if ((id > 89) && (id < 98))
        {
          FileHelper.getInstance().setRoot(this.fileList.getFocus().getName());
          this.fileList.reload();
          return;
        }
        if (this.fileList.getFocus().getName().indexOf('/') != -1)
        {
          // The folder name is appended to the current folder name with no separator added.
          FileHelper.getInstance().changeDirectory(new StringBuffer(String.valueOf(FileHelper.getInstance().getFolderName())).append(this.fileList.getFocus().getName()).toString());
          this.fileList.reload();
          return;
        }
        // Any other entry is a file and is chosen the same way as Open.
        this.selectedFile = (FileHelper.getInstance().getBasePath() + this.fileList.getFocus().getName());
        GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Selected file - ").append(this.selectedFile).toString());
        GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Resetting file system root - ").append(this.rootPath).toString());
        GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Resetting file system path - ").append(this.currentPath).toString());
        FileHelper.getInstance().setRoot(this.rootPath);
        FileHelper.getInstance().changeDirectory(this.currentPath);
        WNW4.WnwApp.getInstance2().game = ((Container)getParent());
        getParent().removeChild(this);
        setParent(null);
        return;
      }
    default:
      break;
    }
  }

  protected final void paint(Graphics graphics, Container container)
  {
    this.fileList.paint(graphics);
    if (getTag() == 2)
    {
      if (this.parentWindow != null)
        this.fileMenu.setPending(this);
      WNW4.WnwApp.getInstance2().switchTo(getId(), getData());
    }
    paintChildren(graphics, this);
  }

  public final void setKeyState(int key, int keyState, boolean pressed)
  {
    // Key 24 with key state 0 shows or hides the side menu.
    if ((key == 24) && (keyState == 0))
    {
      this.fileMenu.toggle(this);
      return;
    }
    if (((key == 25) || (key == 27)) && (keyState == 0))
    {
      // While the menu is the overlay, the back keys only dismiss it; otherwise they leave the
      // window without choosing a file.
      if (this.parentWindow == this.fileMenu)
      {
        this.fileMenu.setPending(this);
        return;
      }
      GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Resetting file system root - ").append(this.rootPath).toString());
      GameScreen.logStream.println(new StringBuffer("MediaManagerWindow: Resetting file system path - ").append(this.currentPath).toString());
      FileHelper.getInstance().setRoot(this.rootPath);
      FileHelper.getInstance().changeDirectory(this.currentPath);
      WNW4.WnwApp.getInstance2().game = ((Container)getParent());
      getParent().removeChild(this);
      setParent(null);
      return;
    }
    // The list gets keys only when no overlay is shown; the superclass gets them in every case
    // that reaches here.
    if (this.parentWindow == null)
      this.fileList.setKeyState(key, keyState, pressed);
    super.setKeyState(key, keyState, pressed);
  }

  public final void onAlertResult(AlertWidget alert, int result)
  {
    // Only alert 4 answered with result 4 deletes; other answers leave this listener registered.
    if ((AlertWidget.getInstance().alertId == 4) && (result == 4))
    {
      AlertWidget.getInstance().removeListener(this);
      try
      {
        FileHelper.getInstance().deleteFile(this.fileList.getFocus().getName());
        int index = this.fileList.fileList.indexOfChild(this.fileList.getFocus());
        this.fileList.fileList.removeChild(index);
        // Focus falls back to the previous entry: removing index 3 focuses index 2, and removing
        // index 0 focuses whatever moved into index 0.
        if (index > 0)
          index--;
        this.fileList.requestFocus(this.fileList.fileList.getChild(index));
      }
      catch (Exception e)
      {
      }
      // Failures in the delete are swallowed so detach still runs.
      detach();
    }
  }
}
