package WNW4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;

import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertWidget;
import unnamed.BridgeException;
import unnamed.ChoiceItem;
import unnamed.ContactButton;
import unnamed.CookieManager;
import unnamed.DialogListener;
import unnamed.FileHelper;
import unnamed.FontText;
import unnamed.GameScreen;
import unnamed.HttpConnector;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.ListScreen;
import unnamed.MediaManagerWindow;
import unnamed.NullMarker;
import unnamed.NinePatch;
import unnamed.OperatorResolver;
import unnamed.Screen;
import unnamed.ScrollList;
import unnamed.ScrollingLabel;
import unnamed.ScriptContext;
import unnamed.ScriptStopException;
import unnamed.SettingsWindow;
import unnamed.TextLabel;
import unnamed.TextUtil;
import unnamed.ThemePack;
import unnamed.WidgetGrid;
import unnamed.WidgetInfoHelper;
import unnamed.WidgetWindow;

public final class WnwApp extends GameScreen implements DialogListener , FileSystemListener {
    private Timer pollTimer;
    private ServiceTickTask pollTask;
    private Timer sessionTimer;
    private AppStatusTask sessionTask;
    private Timer simTimer;
    private ServiceRefreshTask simTask;
    private Timer housekeepTimer;
    private ServiceCheckTask housekeepTask;
    private static WnwApp instance;
    public static boolean emulatorMode = false;        // Set during initialisation to indicate we are running on an emulator or interesting HW and to adjust some functionality accordingly
    public ThemePack skin = null;
    public static int topBarHeight = 26;
    public static int bottomBarHeight = 26;
    public static int sideMenuWidth = 64;
    public static int titleHeight = 30;
    public JsonObject strings = new JsonObject();  // The locale strings
    private String title = "w'n'w";                  // The title displayed in the top bar
    private FontText softKeyStyle = new FontText(0xFFFFFF, 0, 8, 1);        // The theme applied to the softkey bar

    // Static vars
    public static boolean ready = false;

    // Whether network connections are currently allowed
    public static boolean connectionAllowed = true;

    // Country prefix resolved at startup
    public static String countryPrefix = "";

    /**
     * Both the Timer and its task are cancelled, and a fresh Timer is made each time, because a
     * cancelled Timer cannot take new tasks. Zero or less only stops polling. The first run comes
     * 10 seconds after scheduling.
     */
    private void schedulePoll(long frequency) {
        if (pollTimer != null)
            pollTimer.cancel();
        if (pollTask != null)
            pollTask.cancel();

        if (frequency > 0)
        {
            pollTimer = new Timer();
            pollTask = new ServiceTickTask(this);
            pollTimer.schedule(pollTask, 10000, frequency);
        }

    }

    /**
     * Unlike schedulePoll this always reschedules, so frequency must be positive or Timer.schedule
     * throws IllegalArgumentException. The first run comes after 1 second.
     */
    private void restartSimTimer(long frequency) {
        if (simTimer != null)
            simTimer.cancel();
        if (simTask != null)
            simTask.cancel();

        simTimer = new Timer();
        simTask = new ServiceRefreshTask(this);
        simTimer.schedule(simTask, 1000, frequency);
    }

    /**
     * Same contract as restartSimTimer, but with a 10 second first delay.
     */
    private void restartHousekeeping(long frequency) {
        if (housekeepTimer != null)
            housekeepTimer.cancel();
        if (housekeepTask != null)
            housekeepTask.cancel();

        housekeepTimer = new Timer();
        housekeepTask = new ServiceCheckTask(this);
        housekeepTimer.schedule(housekeepTask, 10000, frequency);
    }

    /**
     * Same contract as restartSimTimer, with a 1 second first delay.
     */
    private void restartAppStatus(long frequency) {
        if (sessionTimer != null)
            sessionTimer.cancel();
        if (sessionTask != null)
            sessionTask.cancel();

        sessionTimer = new Timer();
        sessionTask = new AppStatusTask(this);
        sessionTimer.schedule(sessionTask, 1000, frequency);
    }

    /**
     * Used for recovery after an Error in painting or in key scripts: the current screen is reset
     * and an error alert is queued.
     */
    public void onInit() {
        // Dismiss the current screen
        ((Screen) game).resetScreen();

        AlertWidget.getInstance().closeAfterDelay();
        // Show the error
        AlertWidget.getInstance().enqueueAlert(1001, 1, strings.getString("alertwidgeterrortitle"), strings.getString("alertgalleryerrortxt"), false);
    }


    // Active user counting
    private Timer activeUserTimer;
    private ActiveUserTimerTask activeUserTask;
    /**
     * millisecs is both the first delay and the period; zero or less just stops the active user
     * timer.
     */
    public void markKeyPressed(int millisecs) {
        if (activeUserTimer != null)
            activeUserTimer.cancel();

        if (activeUserTask != null)
            activeUserTask.cancel();

        if (millisecs > 0) {
            activeUserTimer = new Timer();
            activeUserTask = new ActiveUserTimerTask(this);
            activeUserTimer.schedule(activeUserTask, millisecs, millisecs);
        }
    }

    // Background notifications
    public static void checkNotifications() {
        try {
            GameScreen.logStream.println("WNW4App: checkNotifications - We have waiting notifications from new BGMidlet");

            // Open the file and read it to the iterator system
            WidgetInfoHelper.getInstance();
            WidgetInfoHelper.getNotificationObservations();
            // The file is deleted only after processing succeeds; on failure it stays and is read
            // again on the next call.
            WidgetInfoHelper.getInstance().processObservationResponse(FileHelper.getInstance().loadJson("bgnotification.json"));

            // Delete the notification file
            FileHelper.getInstance().deleteFile("bgnotification.json");

        } catch (Exception e) {

            GameScreen.logStream.println("WNW4App: checkNotifications - Error processing observation notifications");

        }
    }


    // Convenience methods to set all soft keys at once
    public void setSoftKeys(JsonObject lang, String left, String mid, String right, boolean spc) {
        // The strings for all three buttons
        if (left != null && left.length() > 0)
            setSlot(0, lang.getString(left), false);
        else
            setSlot(0, "", false);

        // Null or empty keys blank the slot; all other keys are looked up in lang.
        if (mid != null && mid.length() > 0)
            setSlot(1, lang.getString(mid), false);
        else
            setSlot(1, "", false);

        if (right != null && right.length() > 0)
            setSlot(2, lang.getString(right), false);
        else
            setSlot(2, "", false);

    }


    /**
     * While an alert is showing, only forced changes go through, so captions set during the alert
     * are not overwritten.
     */
    public synchronized void setSlot(int slot, String caption, boolean force) {

        // Cancel the slot change if we are currently displaying an alert
        if (AlertWidget.getInstance().isShowing() && !force)
            return;

        // Copy the current captions
        String[] tempSlots = new String[3];
        tempSlots[0] = this.slots[0];
        tempSlots[1] = this.slots[1];
        tempSlots[2] = this.slots[2];

        super.setSlot(slot, caption, force);
    }


    /**
     * Created lazily; synchronized so two threads cannot create two instances.
     */
    public final static synchronized WnwApp getInstance2() {

        if (instance == null)
            instance = new WnwApp();

        return instance;
    }

    /**
     * The threshold is 100000 in the units getAvailableSize returns. The alert is shown at once,
     * not only queued.
     */
    public static final boolean isFileStoreFull () throws IOException {
        if (FileHelper.getInstance().getAvailableSize() < 100000) {
            // Display the not enough space notification
            AlertWidget.getInstance().enqueueAlert(500, 1, getInstance2().strings.getString("alertwnwalerttitle"), getInstance2().strings.getString("alertfilestorefulltxt"), false);
            AlertWidget.getInstance().showNextAlert();
            return true;
        }
        return false;
    }

    /**
     * Follows 301, 302, 303 and 307 responses until a non-redirect arrives. Each hop closes the
     * previous stream and connection, so callers must use the returned pair (index 0 connection,
     * index 1 stream), never the ones passed in.
     */
    public final Object[] resolveRedirects(HttpConnection httpConn, DataInputStream input) throws Exception {
        // Check for redirect
        while (httpConn.getResponseCode() == HttpConnection.HTTP_MOVED_PERM || httpConn.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP || httpConn.getResponseCode() == HttpConnection.HTTP_SEE_OTHER || httpConn.getResponseCode() == HttpConnection.HTTP_TEMP_REDIRECT) {

            // Recreate the redirect request
            String dest = httpConn.getHeaderField("location");

            GameScreen.logStream.println("WNW4App: resolveWNWRedirect - got a redirect to " + dest  + " checking whitelist..");

            input.close();
            httpConn.close();

            if (WnwSettings.getInstance().shouldOpenInBrowser(dest)) {
                openUrl(dest, false);
                // The exception stops the caller's request after the URL is handed to the platform
                // opener; both old handles are already closed.
                throw new IOException("WNW4App: resolveWNWRedirect - redirecting URL to native browser");
            }

            // Generic
            httpConn = (HttpConnection) Connector.open(dest);
            // Redirect hops are always GET with their own User-Agent and Content-Type, whatever
            // method openConnection used for the first request.
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") +" TMobileWNWMM/4.0 (KDB 2.0; " + midlet.getAppProperty("TMO-PlatformToken") + ")");

            // proxyHost holds the user id built in start2; it is sent as this header only in
            // emulator mode.
            if (emulatorMode)
                httpConn.setRequestProperty("x-up-calling-line-id", WnwSettings.getInstance().proxyHost);

            httpConn.setRequestProperty("Content-Type", "application/text");

            // Get a new connection
            input = httpConn.openDataInputStream();

        }

        return new Object[] {
                    httpConn,
                    input
            };
    }


    /**
     * No-op unless a showing alert has a progress bar.
     */
    public static final void updateProgress(int percent) {
       // Update the percent on the progressbar only if shown
       if (AlertWidget.getInstance().isShowing() && AlertWidget.getInstance().getProgressBar() != null) {
               AlertWidget.getInstance().getProgressBar().setProgress(percent);
       }

    }

     // LOCALE STUFF
     private void isKeyReleased(int lang) throws IOException {

         // Build the streams we need to read the language file
         InputStream input = getClass().getResourceAsStream("/WNW4/res/lang.json");

         printMemory();

         String encoding = java.lang.System.getProperty("microedition.encoding");

         // With no encoding or a UTF one, the file is read as ISO8859-1, one char per byte, so
         // multibyte sequences are not combined.
         if (encoding == null || encoding.startsWith("UTF"))
            encoding = "ISO8859-1";

         GameScreen.logStream.println("WNW4App: loadLanguage - encoding " + encoding);

         InputStreamReader reader = new InputStreamReader(input, encoding);

         StringBuffer json = new StringBuffer("");

         int c;

         while ((c = reader.read()) != -1) {
             // A NUL char ends the read like end of stream.
             if (c == 0)
                 break;

             json.append((char) c);
         }

         // Read the json into a json object
         strings = new JsonArray(json.toString()).getObject(lang);

         if (strings.getArray("charsets") != null) {
             String[][] charsets = new String[3][10];

             for (int i = 0; i < 3; i++) {
                 JsonArray arr = strings.getArray("charsets").getArray(i);
                 for (int v = 0; v < 10; v++) {
                     charsets[i][v] = arr.getString(v);
                 }
             }

             ChoiceItem.charsets = charsets;

         }

         // Using a hard coded clear string since this is a core button
         strings.put("generalclear", "Clear");

         printMemory();
     }


    public int start2(Display display, MIDlet parent) {
        Registry r = Registry.getRegistry(parent.getClass().getName());

        GameScreen.logStream.println("Listing CHAPI Handlers");

        String[] actions = r.getActions();
        String[] ids = r.getIDs();
        String[] suffixes = r.getSuffixes();
        String[] types = r.getTypes();

        // Logging only. The loop runs over suffixes and guards the other arrays by their length.
        for (int i = 0; i < suffixes.length; i++) {
            GameScreen.logStream.println("CHAPI #" + i);
            GameScreen.logStream.println("---------");

            if (actions.length > i)
                GameScreen.logStream.println(actions[i]);
            if (ids.length > i)
                GameScreen.logStream.println(ids[i]);
            if (ids.length > i)
                GameScreen.logStream.println(ids[i]);
            if (suffixes.length > i)
                GameScreen.logStream.println(suffixes[i]);
            if (types.length > i)
                GameScreen.logStream.println(types[i]);
        }

        // Load the default app skin
        try {
            skin = new ThemePack();
            skin.load(getClass().getResourceAsStream("/WNW4/res/defskin.json"));

            // Configure the labels to use the skin fonts
            TextLabel.setDefaultStyle(0, skin.getFontSets()[0]);
            ScrollingLabel.setDefaultStyles(0, skin.getFontSets()[1]);

            ScrollingLabel.setDefaultColors(0, skin.getItemSkins()[0]);
            ScrollingLabel.setDefaultColors(1, skin.getItemSkins()[1]);
            ScrollingLabel.setDefaultColors(2, skin.getItemSkins()[0]);
            ScrollingLabel.setDefaultColors(3, skin.getItemSkins()[0]);


            // Set the default styles for choiceitems
            ChoiceItem.setDefaultStyles(0, skin.getFontSets()[2]);
            ChoiceItem.setDefaultStyles(1, skin.getFontSets()[2]);
            ChoiceItem.setDefaultStyles(2, skin.getFontSets()[2]);

            ChoiceItem.setDefaultColors(0, skin.getItemSkins()[2]);
            ChoiceItem.setDefaultColors(1, skin.getItemSkins()[3]);
            ChoiceItem.setDefaultColors(2, skin.getItemSkins()[2]);
            ChoiceItem.setDefaultColors(3, skin.getItemSkins()[2]);

            // Set the default styles for scrolllists
            ScrollList.setHighlightSkins(skin.getListSkins());

            // Set the default styles for scrolllists
            ScrollList.setItemSkins(new NinePatch[] {
                    skin.getItemSkins()[0],
                    skin.getItemSkins()[1],
                    skin.getItemSkins()[1],
                    skin.getItemSkins()[0]
            });

            // Set the default styles for scrolllists
            ScrollList.setPalette(skin.listBarColors);

            ScrollList.setStyles(skin.getFontSets()[1]);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Check if we are running on the emulator
        if (java.lang.System.getProperty("microedition.platform").compareTo("j2me") == 0)
            WnwApp.emulatorMode = true;
        else if (java.lang.System.getProperty("microedition.platform").indexOf("SDK") != -1)
            WnwApp.emulatorMode = true;
        else if (java.lang.System.getProperty("microedition.platform").indexOf("Nokia6260s") != -1)
            WnwApp.emulatorMode = true;

        // The skin and emulatorMode are set before the base start2 runs; settings are loaded only
        // after it.
        super.start2(display, parent);

        // Load settings
        WnwSettings.getInstance().loadSettings("WNWSETTINGS");

        // Check if connections are allowed
        if (!WnwSettings.getInstance().connectNotRoam && !isRoaming()) {
            // At home connectNotRoam is required and when roaming connectRoaming is; otherwise
            // connections start out blocked.
            connectionAllowed = false;
        } else if (!WnwSettings.getInstance().connectRoaming && isRoaming()) {
            connectionAllowed = false;
        }

        // Start out of the suspended state
        WnwSettings.getInstance().forceSuspended = false;

        // We want to intercept several alert events
        AlertWidget.getInstance().setBounds(0, getHeight() - bottomBarHeight - ((getHeight() / 8) << 1), getWidth(), (getHeight() / 8) << 1);
        AlertWidget.getInstance().addListener(this);

        // Setup the gallery
        setupFileSystem();
        FileHelper.getInstance().hasMemoryCard();

        restartTimer(0);

        // Reload properties
        reloadProperties();

        try {
            // Config & Carrier resolution
            WnwSettings settings = WnwSettings.getInstance();

            // Pick the language pack from the country prefix
            countryPrefix = OperatorResolver.getInstance().resolveCarrier(GameScreen.getInstance().mobileCountryCode);

            // The country prefix picks the element of lang.json: "49" gives 1, "43" gives 2, "31"
            // gives 3, and anything else, including "44", gives 0. The index is kept in
            // launchCount and read back just below.
            int startup = 0;
            if (countryPrefix.compareTo("44") != 0) {
                if (countryPrefix.compareTo("49") == 0)
                    startup = 1;
                else if (countryPrefix.compareTo("43") == 0)
                    startup = 2;
                else if (countryPrefix.compareTo("31") == 0)
                    startup = 3;
                else
                    startup = 0;
            } else {
                startup = 0;
            }
            settings.launchCount = startup;

            // Load the strings from lang.json
            isKeyReleased(WnwSettings.getInstance().launchCount);

            // Resolve the country prefix of this SIM
            String idRes = OperatorResolver.getInstance().resolveCarrier(mobileCountryCode);

            // Disable analytics for prefix 49
            if (idRes.compareTo("49") == 0)
                WnwSettings.getInstance().analyticsEnabled = false;

            String resolved = idRes;

            // Build the user id from the subscriber number
            int end = subscriberNumber.length();
            String carrier;
            String userName;
            String password;

            if (end > 9)
                end = 9;

            userName = "";
            password = "";
            carrier = "";

            // Up to 9 leading characters of subscriberNumber are read as hex and written out in
            // decimal. For example, "123456789" gives 4886718345, and with prefix "44" the user id
            // becomes "444886718345". Nine hex digits always fit a long. A non-hex character
            // throws, and the outer catch skips the rest of this block, including loading the
            // installed widgets.
            if (end != 0 && !mobileCountryCode.equals("0") && !mobileNetworkCode.equals("0")) {
                // The subscriber number is read as hex and written out in decimal
                password = String.valueOf(Long.parseLong(subscriberNumber.substring(0, end), 16));
                userName = resolved + password;
                carrier = OperatorResolver.getInstance().resolveCarrier(mobileCountryCode, mobileNetworkCode);
            }

            // Force refresh the widget list from RMS
            WidgetInfoHelper.getInstance().loadInstalledWidgets();

            // A SIM counts only when both cmccCode and cmncCode are non-zero; otherwise the last
            // branch treats the phone as in flight mode.
            if (carrier.compareTo("TMO") == 0  &&  cmccCode.compareTo("0") != 0 && cmncCode.compareTo("0") != 0) {
                logStream.println("WNW4App: Init - TMO SIM!");

                // A stored id that differs from the new one means another SIM, so settings and
                // widgets are both wiped. An empty stored id is a first run, and only settings are
                // reset.
                if (WnwSettings.getInstance().proxyHost.length() > 0) {
                  // Check if we need to reset everything
                    if (userName.compareTo(WnwSettings.getInstance().proxyHost) != 0) {
                        WnwSettings.getInstance().reset();
                        WidgetInfoHelper.getInstance().resetWidgets();
                    }

                } else {
                    // This is a first run scenario always reset stuff
                    WnwSettings.getInstance().reset();
                }

                // Save the user id
                WnwSettings.getInstance().proxyHost = userName;
                WnwSettings.getInstance().saveSettings();

                // Start the SIM refresh timer
                restartSimTimer(60000);


            } else if (cmccCode.compareTo("0") != 0 && cmncCode.compareTo("0") != 0) {
                logStream.println("WNW4App: Init - NONE TMO SIM!");

                // Any other carrier suspends the app; alert 1002 answered with command 16 in
                // onAlertResult then exits.
                WnwSettings.getInstance().forceSuspended = true;
                // User the new not TMO alert
                AlertWidget.getInstance().enqueueAlert(1002, 10, "web'n'walk", strings.getString("alertnottmonatcotxt"), false);

            } else {
                // User is in-flight mode
                WnwSettings.getInstance().forceSuspended = true;

                logStream.println("WNW4App: Init - IN FLIGHT MODE!");
            }

        } catch (Exception e1) {  e1.printStackTrace(); }

        // Work out the bar heights from the medium bold font
        Font temp = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        int btnHeight = temp.getHeight();

        // Bars are at least one twelfth of the screen high. An 18 pixel font on a 320 pixel screen
        // gives 320/12 = 26. When isFailed() is true both bars get zero height.
        if (btnHeight + 2 < getHeight() / 12)
            btnHeight = getHeight() / 12;

        if (!isFailed()) {
            bottomBarHeight = btnHeight;
            topBarHeight = btnHeight;
        } else {
            bottomBarHeight = 0;
            topBarHeight = 0;
        }

        // Work out the widget menu size
        sideMenuWidth = (getWidth() / 4) * 3;

        // Initalise the scripting system
        initScripting();

        // Start the housekeeping timer
        restartHousekeeping(60000);

        restartTimer(20);

        // Start the application status timer
        restartAppStatus(120000);

        // The first mark and every repeat come one minute apart.
        markKeyPressed(60000);

        // Update widget settings
        schedulePoll(86400000);

       // Pre-load any cached CSD values
       WnwSettings.getInstance().loadCachedConfigs();

       // Run the startup connection threads
       (new BackgroundUpdateThread(this)).start();

       // Go to state 20 when no state is pending
       if (getState() == -1)
           setState(20);

       return 1;
    }

    /**
     * Acts only for carrier "TMO" and only when the roaming state differs from the stored one;
     * connectionAllowed then follows connectRoaming or connectNotRoam. Alert 301 is queued on
     * entering roaming without permission, and 302 on returning home with home connections
     * allowed. dismissAlert keeps both on screen, and restoreAlert does not queue them again.
     */
    public void checkRoaming() {
        // Read the current network again (cmcc/cmnc change while the MIDlet runs)
        reloadProperties();

        // Suspend when there is no network
        if (!checkNetwork()) {
            // Losing the network suspends the app; this method never clears forceSuspended.
            WnwSettings.getInstance().forceSuspended = true;
            return;
        }

        GameScreen.logStream.println("CHECKING ROAM STATE!!!");

        String carrier = OperatorResolver.getInstance().resolveCarrier(mobileCountryCode, mobileNetworkCode);

        if (carrier.compareTo("TMO") != 0)
            return;

        if (isRoaming() != WnwSettings.getInstance().roaming) {
            WnwSettings.getInstance().roaming = isRoaming();
            WnwSettings.getInstance().saveSettings();
            connectionAllowed = isRoaming() ? WnwSettings.getInstance().connectRoaming : WnwSettings.getInstance().connectNotRoam;

            if (isRoaming() && !WnwSettings.getInstance().connectRoaming ) {
                GameScreen.logStream.println("Addin Roaming Notification To Window");
                AlertWidget.getInstance().enqueueAlert(301, 1, strings.getString("alertwnwalerttitle"), strings.getString("alertenterroamingtxt"), false);
            }

            if (!isRoaming() && WnwSettings.getInstance().connectNotRoam) {
                GameScreen.logStream.println("Addin Back Home Notification To Window");
                AlertWidget.getInstance().enqueueAlert(302, 1, strings.getString("alertwnwalerttitle"), strings.getString("alertenterhomenettxt"), false);
            }

            AlertWidget.getInstance().showNextAlert();
        }
    }


    // ***************************************************
    //                     FileSystemListener
    // ***************************************************
    // Setup the filesystem for image caching
    final void setupFileSystem() {

        if (WnwSettings.getInstance().forceSuspended)
            return;

        // Add ourselves as a listener for file system events
        FileSystemRegistry.addFileSystemListener(this);

        String folder = null;
        if (graphicsDir != null) {
            // Drop the last slash
            folder = graphicsDir.substring(0, graphicsDir.length() - 1);
            // Drop everything right up to its last slash in order to isolate the dir name
            folder = folder.substring(folder.lastIndexOf('/') + 1);
            // Restore the slash
            folder += "/";

            folder = folder + "WNW4";

            FileHelper.getInstance().openFolder(folder, 1);
        } else {
            // Open the folder, if the folder does not exist, it is created for us
            FileHelper.getInstance().openFolder("WNW4", 1);
        }

        try {
            FileHelper.getInstance().createDirectory("gallery");
        } catch (IOException e) {
            GameScreen.logStream.println("WNW4App: setupWNWFileSystem - Unable to create gallery dir!");
            e.printStackTrace();
            // Without the gallery directory the app exits.
            exitApp();
        }

        WnwSettings.getInstance().cacheEnabled = FileHelper.getInstance().isRmsMode();
        // fileRoot is what rootChanged compares incoming roots against.
        WnwSettings.getInstance().fileRoot = FileHelper.getInstance().getRoot();
        WnwSettings.getInstance().folderName = FileHelper.getInstance().getFolderName();
    }

    public void renderFrame(Graphics g) {
        // The translation is reset first, so every coordinate below is relative to the canvas
        // origin, whatever an earlier paint left behind.
        try {
            // Reset the translation
            g.translate(-g.getTranslateX(), -g.getTranslateY());

            // Clear background
            if (!isFailed()) {
                g.setColor(51, 51, 51);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            // If we are not a dialog and we have pending request prompt immediately here
            if (AlertWidget.getInstance() != null && !AlertWidget.getInstance().isShowing()) {
                // Queued alerts appear on the next frame once no alert is showing.
                if (AlertWidget.getInstance().hasPending())
                    AlertWidget.getInstance().showNextAlert();
            }

            switch (getState()) {
                case 1:
                case 17:
                case 20:
                case 21:
                    if (game != null) {
                        game.paint(g);
                    }
                    break;
                default: // Do nothing here, rendering is handled by the state / event
                    break;
            }

            // Render the popup
            if (AlertWidget.getInstance() != null && AlertWidget.getInstance().isShowing()) {
                AlertWidget.getInstance().paint(g);
            }

            // Paint the title bar and softkey bar from the skin
            if (skin != null)
            {
                // Toolbar background
                g.setColor(0x4B4B4B);
                g.fillRect(0, 0, getWidth(), topBarHeight);

                // Toolbar background
                g.drawImage(skin.getImage(8), 0, topBarHeight, Graphics.TOP | Graphics.LEFT);

                // Toolbar font
                skin.getFontSets()[4][0].drawAligned(g, title, 0, 0, getWidth(), topBarHeight, Graphics.HCENTER | Graphics.VCENTER);

                // Softkey background
                g.setColor(0x262626);
                g.fillRect(0, getHeight() - bottomBarHeight, getWidth(), bottomBarHeight);

                // Softkey line
                g.setColor(0xFF000000);
                g.drawLine(0, getHeight() - bottomBarHeight, getWidth(), getHeight() - bottomBarHeight);

            }

            // Paint the softkeys
            softKeyStyle.drawText(g, slots[0], 2, getHeight() - bottomBarHeight / 4, Graphics.BASELINE | Graphics.LEFT);
            // Softkey text sits on a baseline a quarter of the bar height above the bottom edge,
            // e.g. 320 - 26/4 = 314. Slot 0 is left, slot 1 centred, slot 2 right.
            softKeyStyle.drawText(g, slots[1], getWidth() / 2, getHeight() - bottomBarHeight / 4, Graphics.BASELINE | Graphics.HCENTER);
            softKeyStyle.drawText(g, slots[2], getWidth() - 2, getHeight() - bottomBarHeight / 4, Graphics.BASELINE | Graphics.RIGHT);

            super.renderFrame(g);

        } catch (Error err) {
            // Always ignore paints that are causning errors
            err.printStackTrace();

            // An Error while painting resets the current screen through onInit and queues the
            // error alert.
            GameScreen.logStream.println(err.getMessage());

            onInit();
        }
    }

    /**
     * The old screen stops listening for alerts before it is replaced. States 17, 20 and 21 build
     * a new screen filling the space between the bars, e.g. 320 - 26 - 26 = 268 pixels high; other
     * states keep the current screen.
     */
    public int onEnterState(int oldState) {

        printMemory();

        // Stop the last form listening for alerts if it was a DialogListener
        if (game != null && game instanceof DialogListener) {
            AlertWidget.getInstance().removeListener((DialogListener) game);
        }

        switch (getState()){
            case 17: {
                game = new SettingsWindow(0, topBarHeight, getWidth(), getHeight() - (topBarHeight + bottomBarHeight));
                break;
            }
            case 20: {
                game = new ListScreen(0, topBarHeight, getWidth(), getHeight() - (topBarHeight + bottomBarHeight));
                break;
            }
            case 21: {
                game = new WidgetGrid(0, topBarHeight, getWidth(), getHeight() - (topBarHeight + bottomBarHeight));
                break;
            }
        }

        printMemory();

        return super.onEnterState(oldState);
    }


    /**
     * Only codes below 35 are remapped. When mapKeyCode leaves a code unchanged, its game action,
     * if any, replaces it. getGameAction throws IllegalArgumentException for codes the device does
     * not know, and then only the mapped code is used.
     */
    private int resolveKeyCode(int keyCode) {
        // Map device specific key codes; when the mapping leaves the code unchanged
        // fall back to the game action of the key
        int resolved = 0;
        try {
            if (keyCode < 35) {
                resolved = mapKeyCode(keyCode);
                if (resolved == keyCode) {
                    if (keyCode < 35 && getGameAction(keyCode) != 0) {
                        keyCode = getGameAction(keyCode);
                    }
                } else
                    keyCode = resolved;
            }
        } catch (IllegalArgumentException e) {
           GameScreen.logStream.println("WNW4App: resolveKeyCode - Invalid key code, using original");
           if (keyCode < 35)
               keyCode = mapKeyCode(keyCode);
        }

        return keyCode;

    }

    protected void keyPressed(int keyCode) {
        GameScreen.logStream.println("WNW4App: keyPressed - " + keyCode);

        keyCode = resolveKeyCode(keyCode);

        // Let the running widget script handle the key first
        if (game instanceof Screen && ((Screen) game).focusWidget instanceof WidgetWindow && ((Screen) game).getParentWindow() == null && !AlertWidget.getInstance().isShowing() && getScriptContext() != null && getScriptScope() != null && getScriptRunner() != null) {
            try {
                // Fire the onKeyDown routine
                Object returnCode = null;
                // A non-zero Integer, or any other non-null result except NullMarker, means the
                // script consumed the key, and the screen, alert and super never see it. Null,
                // zero or NullMarker let the key pass on.
                if ((returnCode = getScriptRunner().callMethod("onKeyDown", new Object[] { new Integer(keyCode) }, getScriptScope())) != null) {
                    if (returnCode instanceof Integer) {
                        if (((Integer) returnCode).intValue() != 0)
                            return;
                    } else if (!(returnCode instanceof NullMarker))
                        return;
                }

            } catch (Exception e) {
               e.printStackTrace();
            } catch (Error error) {
                error.printStackTrace();
                // An Error from the script resets the screen through onInit, and the key still
                // goes on to the screen.
                getInstance2().onInit();
            }
        }

        // Pass events to the current screen
        if (game != null && !AlertWidget.getInstance().isShowing())
            game.setKeyState(keyCode, 1, true);
        else if (AlertWidget.getInstance().isShowing())
            AlertWidget.getInstance().setKeyState(keyCode, 1, true);

        super.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        GameScreen.logStream.println("WNW4App: keyReleased - " + keyCode);

        keyCode = resolveKeyCode(keyCode);

        // Let the running widget script handle the key first
        if (game instanceof Screen && ((Screen) game).focusWidget instanceof WidgetWindow && ((Screen) game).getParentWindow() == null && !AlertWidget.getInstance().isShowing() && getScriptContext() != null && getScriptScope() != null && getScriptRunner() != null) {
            try {
                // Fire the onKeyUp routine
                Object returnCode = null;
                GameScreen.logStream.println("WNW4App: onKeyPressed - Running KS onKeyUp");
                // Same consumption rules as onKeyDown.
                if ((returnCode = getScriptRunner().callMethod("onKeyUp", new Object[] { new Integer(keyCode) }, getScriptScope())) != null) {
                    if (returnCode instanceof Integer) {
                        if (((Integer) returnCode).intValue() != 0)
                            return;
                    } else if (!(returnCode instanceof NullMarker))
                        return;
                }

            } catch (Exception e) {
               e.printStackTrace();
            } catch (Error error) {
                error.printStackTrace();
                getInstance2().onInit();
            }
        }

        // Pass events to the current screen
        if (game != null && !AlertWidget.getInstance().isShowing())
            game.setKeyState(keyCode, 0, true);
        else if (AlertWidget.getInstance().isShowing())
            AlertWidget.getInstance().setKeyState(keyCode, 0, true);

        super.keyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // The base class sees pointer events before the current screen.
        super.pointerPressed(x, y);
        if (game != null)
            game.onPointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        if (game != null)
            game.onPointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if (game != null)
            game.onPointerDragged(x, y);
    }


    public int exitApp() {

        // Save user preferences
        WnwSettings.getInstance().saveSettings();

        GameScreen.logStream.print("Destroying...");

        GameScreen.logStream.println("Finished.");

        return super.exitApp();
    }


    public int onExitState(int oldState) {
        // Settings are saved on every state exit except when getState() is -10.
        switch (getState()) {
            case -10: {
                break;
            }
            default: {
                WnwSettings.getInstance().saveSettings();
            }
        }

        return super.onExitState(oldState);
    }

    // -------------------------
    public void checkForUpdate() {

        // Check if a new version exists (Only executes if we have passed the deadline)
        if ((java.lang.System.currentTimeMillis() - WnwSettings.getInstance().lastUpgradeCheck) > WnwSettings.getInstance().upgradePollInterval) {
            // Runs only once upgradePollInterval has passed since lastUpgradeCheck, and never for
            // gallery installs. A successful check, a newer version and any error all return
            // early. Only a missing network or suspension reaches schedulePoll below.
            WidgetInfoHelper.getInstance();
            if (!WidgetInfoHelper.galleryInstall) {
                if (checkNetwork() && !WnwSettings.getInstance().forceSuspended) {
                    HttpConnection httpConn = null;
                    DataInputStream input = null;
                    try {
                        // Build the URL of the JAD to check against
                        String jadUrl = WnwSettings.getInstance().csdDocument.getValue("download-server.url") + WnwSettings.getInstance().csdDocument.getString("WNW4-client-url");

                        // Build the connection
                        httpConn  = getWNWConnection(jadUrl);

                        // Init the connection details
                        Object[] conn = openConnection(httpConn, HttpConnection.GET, "");

                        httpConn  = (HttpConnection) conn[0];
                        input = (DataInputStream) conn[1];

                        // Read the response code
                        if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
                            input.close();
                            httpConn.close();

                            throw new Exception("WNW4App: dueUpdate - Unexpected response code - " + httpConn.getResponseCode() + ":" + httpConn.getResponseMessage());
                        }

                        String decoded = TextUtil.decode(WnwApp.readStream(input));

                        // The version runs from after the key to the next newline:
                        // "MIDlet-Version: 4.1\r\n" gives " 4.1\r", which is trimmed to "4.1".
                        String versionKey = "MIDlet-Version:";

                        // Search for the version
                        String latestVersion = decoded.substring(decoded.indexOf(versionKey) + versionKey.length(), decoded.indexOf('\n', decoded.indexOf(versionKey) + versionKey.length()));

                        // Remove any carriage returns
                        latestVersion = latestVersion.trim();

                        if (input != null)
                            input.close();
                        // Close the http connection
                        if (httpConn != null)
                            httpConn.close();

                        // Versions are compared as floats, so "4.10" reads as 4.1 and counts as
                        // older than "4.9". A version with two dots cannot be parsed; it ends in
                        // the catch without updating lastUpgradeCheck.
                        if (Float.valueOf(latestVersion).floatValue() > Float.valueOf(WnwSettings.getInstance().version).floatValue()) {

                            // Convert the byte array
                            FileHelper.getInstance().saveBytes("WNW4.jad", decoded.getBytes());

                            // Force an immeditate update
                            AlertWidget.getInstance().setEnabled(false);
                            // Returning here leaves lastUpgradeCheck unchanged, so the check is
                            // due again on the next poll.
                            AlertWidget.getInstance().enqueueAlert(600, 3, strings.getString("clientupdatetitle"), isRoaming() ? strings.getString("clientupdateroamingtxt") : strings.getString("clientupdatetxt"), false);
                            return;
                        }

                        // Update the last check time
                        WnwSettings.getInstance().lastUpgradeCheck = (java.lang.System.currentTimeMillis());
                        WnwSettings.getInstance().saveSettings();
                        return;

                    } catch (Exception e) {
                        try {
                            if (input != null)
                                input.close();

                            if (httpConn != null)
                                httpConn.close();
                        } catch (Exception e2) {  }

                        return;
                    }
                }

                // Reset the timer task
                schedulePoll(WnwSettings.getInstance().upgradePollInterval);
            }


        }
    }

    /**
     * Opening the data stream sends the request; resolveRedirects then follows any redirects from
     * that response.
     */
    public Object[] openConnection(HttpConnection httpConn, String method, String userAgentSuffix) throws Exception {

        httpConn.setRequestMethod(method);
        httpConn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + " " + midlet.getAppProperty("TMO-UserAgent") + userAgentSuffix);

         if (emulatorMode)
             httpConn.setRequestProperty("x-up-calling-line-id", WnwSettings.getInstance().proxyHost);

        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // Check for redirect
        return resolveRedirects(httpConn, httpConn.openDataInputStream());
    }

    /**
     * Reads to end of stream as UTF-8 and closes the reader, and with it the stream, on both
     * success and failure.
     */
    public static String readStream(DataInputStream input) throws Exception {
        // Allocate a reader for the incoming stream
        InputStreamReader reader = new InputStreamReader(input, "UTF-8");

        try {
            // Read out the text
            int c;
            StringBuffer html = new StringBuffer("");
            while ( (c = reader.read()) != -1)
                html.append((char) c);

            String decoded = html.toString();

            // Close the reader
            reader.close();

            return decoded;
        } catch (Exception e) {

            reader.close();

            throw e;
        }
    }

    /**
     * Reads to end of stream one byte at a time and leaves the stream open.
     */
    public static byte[] readBytes(DataInputStream input) throws IOException {
        // Read a body of unknown length up to the end of the stream
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int c;
        while ((c = input.read()) != -1)
            bytes.write(c);
        return bytes.toByteArray();
    }


    public HttpConnection getWNWConnection(String url) throws Exception {
        try {
            logStream.println("WNW4App: getWNWConnection - Attempting connection to " + url);

            // Check if we are to display the dataCost, always takes precedence
            if (checkDataCost(url)) {
                 // The user has the pending warning so we need to suspend the current thread
                 synchronized(AlertWidget.getInstance()) {
                   // Blocks the connecting thread until onAlertResult answers one of the data-cost
                   // alerts 400 to 403 with notifyAll. There is no loop, so any notify on the
                   // alert widget ends the wait, and connectionAllowed then decides the outcome
                   // below.
                   AlertWidget.getInstance().wait();
                 }

            }

            // Refuse the connection when it is not allowed
            if (!WnwApp.connectionAllowed)
                throw new ScriptStopException();
            else
                return (HttpConnection) Connector.open(url);

        } catch (ScriptStopException e) {

            throw e;

        } catch (Exception e) {

            throw e;

        }
    }

    /**
     * Cookie failures are ignored, and the request goes out without cookies.
     */
    public static void applyCookies(HttpConnection httpConn) {
        try {
            CookieManager cookies = new CookieManager();
            cookies.load("WNWCOOKIES", true);
            cookies.applyCookies(httpConn, null);
        } catch (Exception e) {  }
    }


    /**
     * The showing alert is queued again so it comes back after the data-cost alert; roaming alerts
     * 301 and 302 are the exception.
     */
    private static void restoreAlert() {
         if (AlertWidget.getInstance().isShowing() && (AlertWidget.getInstance().alertId != 301 && AlertWidget.getInstance().alertId != 302)) {
             // Reintroduce the last alert
             AlertWidget.getInstance().enqueueAlert(AlertWidget.getInstance().alertId, AlertWidget.getInstance().kind, AlertWidget.getInstance().headline, AlertWidget.getInstance().message, AlertWidget.getInstance().showProgress);
         }
    }

    /**
     * With nothing showing, the queue advances at once. Otherwise the showing alert closes after a
     * delay so the queued one can follow, unless it is 301 or 302.
     */
    private static void dismissAlert() {
          if (!AlertWidget.getInstance().isShowing()) {
              AlertWidget.getInstance().showNextAlert();
          }   else {
              // Roaming and home notifications stay on screen
              if (AlertWidget.getInstance().alertId != 301 && AlertWidget.getInstance().alertId != 302) {
                  AlertWidget.getInstance().closeAfterDelay();
              }
          }
    }

    /**
     * Returns true only when a data-cost alert was queued, and the caller then waits for the
     * answer. Roaming gives 401 when allowed and 403 when not; at home it gives 400 when allowed
     * and 402 when not. Every alert needs warnOnConnect above zero; when roaming without warnings,
     * connections are simply blocked.
     */
    public boolean checkDataCost(String url) {

    	if (!isRoaming() || WnwSettings.getInstance().connectRoaming) {
    		if (isRoaming() && WnwSettings.getInstance().connectRoaming && WnwSettings.getInstance().warnOnConnect > 0) {
    			// resetDataWarning runs first and moves nextWarnTime forward whenever the interval
    			// has passed. So while connections are allowed the alert appears at most once per
    			// interval, but while they are blocked it appears every time.
    			if (resetDataWarning() || !connectionAllowed) {
    				// Restore any pending dialog
    				restoreAlert();

    				// Display the dialog
    				AlertWidget.getInstance().enqueueAlert(401, 7, strings.getString("datacosttitle"), strings.getString("datacostch2txt"), false);

    				// Dismiss the current alert if possible
    				dismissAlert();

    				return true;
    			}
    		} else if (!isRoaming() && WnwSettings.getInstance().connectNotRoam && WnwSettings.getInstance().warnOnConnect > 0) {
    				// isUrlAllowed is tested first, so only allowed URLs use up the warning
    				// interval; other URLs get no alert from this branch.
    				if (WnwSettings.getInstance().isUrlAllowed(url) && (resetDataWarning() || !connectionAllowed)) {
    				// Restore any pending dialog
    				restoreAlert();

    				// The user needs to be asked
    				AlertWidget.getInstance().enqueueAlert(400, 7, strings.getString("datacosttitle"), strings.getString("datacostch1txt"), false);

    				// Dismiss the current alert if possible
    				dismissAlert();

    				return true;
    			}
    		} else if (!isRoaming() && !WnwSettings.getInstance().connectNotRoam) {
    			// Display warnings
    			if (WnwSettings.getInstance().warnOnConnect > 0) {
    				// Restore any pending dialog
    				restoreAlert();

    				// Display the dialog
    				AlertWidget.getInstance().enqueueAlert(402, 6, strings.getString("datacosttitle"), strings.getString("datacostch3txt"), false);

    				// Dismiss the current alert if possible
    				dismissAlert();

    				return true;
    			} else if (!WnwSettings.getInstance().isUrlAllowed(url)){
    				connectionAllowed = true;
    				return false;
    			} else {
    				connectionAllowed = false;
    				return false;
    			}
    		}
    	} else {
    		// Roaming without permission to connect
    		if (WnwSettings.getInstance().warnOnConnect > 0) {
    			// Restore any pending dialog
    			restoreAlert();

    			// Display the dialog
    			AlertWidget.getInstance().enqueueAlert(403, 6, strings.getString("datacosttitle"), strings.getString("datacostch4txt"), false);

    			// Dismiss the current alert if possible
    			dismissAlert();

    			return true;
    		}

    		connectionAllowed = false;
    	}

        // Not actually triggered a dialog
        return false;
    }

    /**
     * Performs a restore warning check against the current time, the warning will be reset
     *
     * @return Boolean if a warn has been due and was successfully reset
     */
     private static boolean resetDataWarning() {
         // On success the next warning is pushed out by getWarnIntervalMillis and saved at once. A
         // call made only to test therefore also consumes the interval.
         if (java.lang.System.currentTimeMillis() >= WnwSettings.getInstance().nextWarnTime) {
             WnwSettings.getInstance().nextWarnTime = java.lang.System.currentTimeMillis() + WnwSettings.getInstance().getWarnIntervalMillis();
             WnwSettings.getInstance().saveSettings();
             return true;
         }

         return false;
     }


     // ***************************************************
     //                   Window events
     // **************************************************
    public void onAlertResult(AlertWidget sender, int commandCode) {
        // Check if this is the dataCost window and the user has chosen to allow the connect
        if ((AlertWidget.getInstance().alertId == 403 || AlertWidget.getInstance().alertId == 402) && (commandCode & 0x80) > 0) {
            // Handle user press
            if ((commandCode & 0x4000) > 0) {
                // No warnings ever
                WnwSettings.getInstance().warnOnConnect = 0;
            } else {
                // Reset the warnign timeout
                WnwSettings.getInstance().warnOnConnect = WnwSettings.getInstance().resolveWarnOnConnect();
            }

            // Accepting 402 or 403 (bit 0x80) grants connections for the current network type. Bit
            // 0x4000 turns warnings off for good; without it warnOnConnect is reset.
            if (isRoaming())
                WnwSettings.getInstance().connectRoaming = true;
            else
                WnwSettings.getInstance().connectNotRoam = true;

            // Restarts the warning interval, so the next warning waits a full interval.
            resetDataWarning();
            WnwSettings.getInstance().saveSettings();

            connectionAllowed = true;

            // The lock is taken on sender but notifyAll is called on the singleton. sender must
            // therefore be that same AlertWidget instance, or notifyAll throws
            // IllegalMonitorStateException.
            synchronized (sender) {
                AlertWidget.getInstance().notifyAll();
            }
        }

        // Check if this is the other dataCost dialog and the user wants to allow
        if ((AlertWidget.getInstance().alertId == 401 || AlertWidget.getInstance().alertId == 400) && (commandCode & 4) > 0) {
            // No warnings ever
            if ((commandCode & 0x4000) > 0)
            {
                 WnwSettings.getInstance().warnOnConnect = 0;
            }

            // Accepting 400 or 401 uses bit 4 instead, and warnOnConnect only changes when bit
            // 0x4000 is set.
            if (isRoaming())
                WnwSettings.getInstance().connectRoaming = true;
            else
                WnwSettings.getInstance().connectNotRoam = true;

            WnwSettings.getInstance().saveSettings();

            // Update out connection policy
            connectionAllowed = true;

            synchronized (sender) {
                AlertWidget.getInstance().notifyAll();
            }

        }

        // Check if the user has denied continuing
        if ((AlertWidget.getInstance().alertId == 403 || AlertWidget.getInstance().alertId == 402 || AlertWidget.getInstance().alertId == 400 || AlertWidget.getInstance().alertId == 401) && ((commandCode & 0x100) > 0 || (commandCode & 8) > 0)) {
            // No warnings ever
            if ((commandCode & 0x4000) > 0) {
                WnwSettings.getInstance().warnOnConnect = 0;
            }

            // Bit 0x100 or 8 refuses any of the four. The waiting connection is released with
            // connections blocked, and the permission for the current network type is withdrawn.
            connectionAllowed = false;

            synchronized (sender) {
                AlertWidget.getInstance().notifyAll();
            }

            // Update data settings where required
            if (isRoaming())
                WnwSettings.getInstance().connectRoaming = false;
            else
                WnwSettings.getInstance().connectNotRoam = false;

            // Flush data to record store
            WnwSettings.getInstance().saveSettings();

        }

        // Alert 502 with command 4 starts the gallery move on its own thread.
        if (AlertWidget.getInstance().alertId == 502 && commandCode == 4) {
            // Import the widget
           (new GalleryMoveThread(this)).start();

        }


        // Client update dialog
        if (AlertWidget.getInstance().alertId == 600) {
            // Command 4 shows progress alert 601 and starts the update thread; command 8 declines.
            if (commandCode == 4) {
                try {
                    // Only show the window but we do want to wait for the thread to finish
                    AlertWidget.getInstance().enqueueAlert(601, 2, strings.getString("clientupdatingtitle"), strings.getString("clientupdatingtxt"), true);

                } catch (Exception e) {  e.printStackTrace();  }

                // Start the update
                updateThread = new ClientUpdateThread(this);
                updateThread.start();

            } else if (commandCode == 8) {
                 // Reset the timer task and exit
                 WnwSettings.getInstance().lastUpgradeCheck = java.lang.System.currentTimeMillis() - (WnwSettings.getInstance().upgradePollInterval + 3600000);
                 // lastUpgradeCheck is set one hour more than upgradePollInterval into the past,
                 // so the check is due again at once. With a 24 hour interval it lands 25 hours
                 // back.
                 WnwSettings.getInstance().saveSettings();

                 setState(-10);

            }
        }

        // Update timer
        if (AlertWidget.getInstance().alertId == 601 && commandCode == 2 && updateThread != null) {
            // Interrupt the thread
            updateThread.interrupt();
            // After a cancel, lastUpgradeCheck of 0 makes the check due immediately on the next
            // start.
            updateThread = null;

            // Re-enable the update check
            WnwSettings.getInstance().lastUpgradeCheck = 0;
            WnwSettings.getInstance().saveSettings();

            exitApp();
        }

        // Not a TMO sim exit the app
        if (AlertWidget.getInstance().alertId == 1002 && commandCode == 16) {
          // Alert 1002 answered with command 16 exits.
          exitApp();
        }
    }

    private Thread updateThread = null;


    // ***************************************************
    //                   Scripting
    // **************************************************
    public Object callMethod(String methodName, Object[] args, ScriptContext context) {
        // Names are matched by hashCode, so any name with the same hash as a listed one takes that
        // branch. Branches that do not return also fall through to super.callMethod.
        if (methodName.hashCode() == "getWNWConnection".hashCode()) {
            HttpConnector connector = null;
            try {
                // Get the HTTP connection
                connector = new HttpConnector(getWNWConnection((String) args[0]));
            } catch (Exception e) {  }

            // Returns null when the connection is refused or fails; the exception itself is
            // dropped.
            return connector;
        } else if (methodName.hashCode() == "doWNWConnection".hashCode()) {
           HttpConnector connector = null;
           try {
               Object[] connParts = null;

               if (args.length == 3) {
                   // With three arguments, args[2] is appended to the User-Agent. The redirected
                   // connection and stream are written back into the caller's HttpConnector,
                   // because resolveRedirects may have closed the originals.
                   connParts = openConnection(((HttpConnector) args[0]).connection, (String) args[1], (String) args[2]);

               } else {
                   connParts = openConnection(((HttpConnector) args[0]).connection, (String) args[1], "");

               }

              ((HttpConnector) args[0]).connection = (HttpConnection) connParts[0];
              ((HttpConnector) args[0]).input = (DataInputStream) connParts[1];

              connector = (HttpConnector) args[0];
            } catch (Exception e) {  }

           return connector;
       } else if (methodName.hashCode() == "putWNWCookies".hashCode()) {
            applyCookies(((HttpConnector) args[0]).connection);
       } else if (methodName.hashCode() == "updateWNWCookies".hashCode()) {
            HttpConnection connection = ((HttpConnector) args[0]).connection;

            // Parse out the cookie header
            try {
                CookieManager cookies = new CookieManager();
                cookies.load("WNWCOOKIES", true);
                cookies.extractCookies(connection, false);
                cookies.save("WNWCOOKIES", false);
                cookies.close();
            } catch (Exception e) {  }
        } else if (methodName.hashCode() == -465506989) {
            String dest = (String) args[0];

            GameScreen.logStream.println("WNW4App: callOperaBrowser - Invoking Opera Mini " + dest);

            (new BrowserLauncherThread(this, dest)).start();
        } else if (methodName.hashCode() == -1460097768) {
            return new MediaManagerWindow(0.0F, topBarHeight, getWidth(), getHeight() - (topBarHeight + bottomBarHeight));
        } else if (methodName.hashCode() == "getSettings".hashCode()) {
            return WnwSettings.getInstance();
        } else if (methodName.hashCode() == -885501472) {
            try {
                // These three keys are served from csdDocument. A BridgeException, or any other
                // key, falls back to the MIDlet app property of that name.
                if (((String) args[0]).compareTo("TMO-DevURL") == 0 || ((String) args[0]).compareTo("TMO-TestURL") == 0 ) {
                    return (String) WnwSettings.getInstance().csdDocument.getValue("widget-proxy.url");
                } else if (((String) args[0]).compareTo("TMO-NotURL") == 0)  {
                    return (String) WnwSettings.getInstance().csdDocument.getValue("notification-platform.url");
                }
            } catch (BridgeException e) { }

            return midlet.getAppProperty((String) args[0]);
        } else if (methodName.hashCode() == 464310478) {
            return new Integer(WnwSettings.getInstance().launchCount);
        } else if (methodName.hashCode() == -465658186) {
            return strings;
        } else if (methodName.hashCode() == -1585186246) {
            return skin;
        } else if (methodName.hashCode() == -918624198) {
            // Update the percent on the progressbar only if shown
            if (AlertWidget.getInstance().isShowing() && AlertWidget.getInstance().getProgressBar() != null) {
                   AlertWidget.getInstance().getProgressBar().setProgress(((Integer) args[0]).intValue());
            }
        } else if (methodName.hashCode() == -935106620) {
            new AsyncImageButtonLoader((String) args[0], (ContactButton) args[1], (Image) args[2]).start();
        } else if (methodName.hashCode() == 251037443) {
            AlertWidget.getInstance().setEnabled(false);
        } else if (methodName.hashCode() == -1623561172) {
            AlertWidget.getInstance().enqueueAlert(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), (String) args[2], (String) args[3], ((Boolean) args[4]).booleanValue());
        }

        return super.callMethod(methodName, args, context);
    }

    // ------------------------------------
    // Rootbox
    // ------------------------------------
    public void rootChanged(int state, String root) {

        // Normalise the root path before comparing it with the stored one
        root = TextUtil.normalizePath(root);

        try {
            // Events for any root other than the stored fileRoot are ignored.
            if (root.compareTo(WnwSettings.getInstance().fileRoot) != 0)
                    return;

            if (state == FileSystemListener.ROOT_ADDED) {
                FileHelper.getInstance().setRoot(root);

                // ROOT_ADDED resumes only when the WNW4 folder exists on the new root. Otherwise
                // alert 502 asks the user, and command 4 then starts the gallery move.
                FileHelper.getInstance().changeDirectory("");

                // Resume when the WNW4 folder is present, else ask the user
                if (FileHelper.getInstance().fileExists("WNW4")) {
                    FileHelper.getInstance().changeDirectory("WNW4");

                    // Save all the widgets
                    WidgetInfoHelper.getInstance().saveAllWidgets();

                    // Reset settings
                    WnwSettings.getInstance().forceSuspended = false;
                    WnwSettings.getInstance().saveSettings();

                } else {
                    AlertWidget.getInstance().enqueueAlert(502, 3, strings.getString("alertwnwalerttitle"), strings.getString("alertrootaddedtxt"), false);
                }
            } else if (state == FileSystemListener.ROOT_REMOVED) {
                // Inform the user the card is not present
                AlertWidget.getInstance().enqueueAlert(502, 1, strings.getString("alertwnwalerttitle"), strings.getString("alertrootremovedtxt"), false);

                // Force suspend the application
                WnwSettings.getInstance().forceSuspended = true;

                // Save the setting
                WnwSettings.getInstance().saveSettings();
            }
        } catch (Exception e) {
            // Errors are only logged, and forceSuspended stays as it was.
            GameScreen.logStream.print("WNW4App: rootChanged - Error processing root changed event for " + root);
            return;

        }

    }

    // Open a URL with the platform API in a new thread
    public void openUrl(String url, boolean purge) {
        (new PlatformUrlOpener(this, url, purge)).start();
    }

    public void initScripting() {
        super.initScripting();

        // Inject the application services
        getScriptContext().removeVariable("jwareFactory");
        // The variable is removed before being set, so the ServiceFactory instance replaces
        // whatever the base initScripting put there.
        getScriptContext().setVariable("jwareFactory", ServiceFactory.getInstance());
    }

}
