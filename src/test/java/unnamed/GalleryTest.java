/*
 * Runs the full app against a local WnwServer that serves a copied catalogue, and checks the
 * widget gallery end to end. start builds the catalogue and a memory card whose configuration
 * points at the server, with a good and a broken pre-install folder. It then launches the midlet,
 * marks pre-install as needed and opens the gallery. Every test acts on that same app, so
 * backToTheGallery closes alerts and presses Back until the main page is open again. Expected
 * counts come from the widget.json files on disk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppDriver.frame;
import static unnamed.AppDriver.frames;
import static unnamed.AppDriver.key;
import static unnamed.AppDriver.slotOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import WNW4.AsyncWidgetIconLoader;
import WNW4.WNW4Midlet;
import WNW4.WnwApp;
import WNW4.WnwSettings;
import wnwserver.WnwServer;

/**
 * The widget gallery as a new user meets it (issue 5): tile 0 of the home screen opens it (Screen.keyIndex →
 * WidgetUpdateThread → GalleryLoader → WidgetGallery → GalleryLoadThread) against the stand-in catalogue, whose copy
 * here has twelve more tools (the last also in News) so that the lists page (the counts expected come from the catalogue's widget.json files). Browse, search, details and install, pre-installed widgets;
 * one phone for all, in name order: the install comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryTest {

    /**
     * Key codes as AppDriver.key takes them: -2 down arrow, -5 FIRE, -7 right soft key, which
     * steps back a page in the gallery.
     */
    private static final int DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;
    private static WnwServer server;
    private static File catalogue;
    private static WnwApp app;
    private static Screen home;

    @BeforeClass
    public static void start() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.useTMobileNetwork();
        catalogue = MidpTestSupport.copyCatalogue();
        // Folders w2001 to w2012, zero-padded to two digits; Tool 1 costs 150 and the rest are
        // FREE.
        for (int i = 1; i <= 12; i++) {
            File folder = new File(catalogue, "w20" + (i < 10 ? "0" : "") + i);
            folder.mkdirs();
            for (String name : new String[] { "icon.png", "assets.json", "dice.xml" }) {
                Files.copy(new File(catalogue, "w1002/" + name).toPath(), new File(folder, name).toPath());
            }
            Files.write(new File(folder, "widget.json").toPath(), ("{\"title\": \"Tool " + i + "\", \"version\": \"1.0\","
                    + " \"categories\": [\"TOOLS\"" + (i == 12 ? ", \"NEWS\"" : "") + "], \"staticextensions\": {\"shortdesc\": \"A tool\", \"longdesc\": \"Tool number "
                    + i + ".\", \"author\": \"Stand-in\", \"nofeed\": true, \"cost\": \"" + (i == 1 ? "150" : "FREE") + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Every URL below comes from server.base(), not from a fixed address.
        server = new WnwServer(0, catalogue).start();

        // a new user's memory card: the bundled configuration (pointing at this server) and one pre-install folder
        File wnw = AppDriver.newCard(null);
        // The app's bundled configuration is read from its resource path, and its local address is
        // replaced by this server's base.
        String bundled = new String(FileHelper.getInstance().loadBytes("/WNW4/res/csdconfig.json"), StandardCharsets.UTF_8);
        Files.write(new File(wnw, "csdconfig.json").toPath(), bundled.replace("http://127.0.0.1:8080", server.base()).getBytes(StandardCharsets.UTF_8));
        AppDriver.preInstallFolder(new File(wnw, "w1002"), "w1002", catalogue, server.base());
        // This folder's widdef.json has only a title and no package; the first test expects its
        // error alert, 1001.
        new File(wnw, "broken").mkdirs(); // and one that cannot be installed
        Files.write(new File(wnw, "broken/widdef.json").toPath(), "{\"title\":\"Nothing here\"}".getBytes(StandardCharsets.UTF_8));

        WNW4Midlet midlet = new WNW4Midlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        app = WnwApp.getInstance2();
        // Waits up to five seconds (100 x 50 ms) for the home Screen to become app.game.
        for (int i = 0; i < 100 && !(app.game instanceof Screen); i++) {
            Thread.sleep(50);
        }
        home = (Screen) app.game;
        // With needsPreInstall forced and csdDocument cleared, the first opening acts as on a new
        // phone; the second test expects needsPreInstall cleared and w1002 installed afterwards.
        WnwSettings.getInstance().needsPreInstall = true;
        WnwSettings.getInstance().csdDocument = null;
        openGallery();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @After
    public void backToTheGallery() throws Exception {
        // Closes any alert a test left so that keys reach the gallery.
        AppDriver.dismissAlerts();
        // A test may close the gallery (the install test goes back home), so it is reopened from
        // tile 0.
        if (!(home.focusWidget instanceof WidgetGallery)) {
            openGallery();
        }
        // back through the pages to the main page
        for (int i = 0; i < 5 && gallery().viewState != 1; i++) {
            int from = gallery().viewState;
            key(RIGHT_SOFT);
            for (int j = 0; j < 300 && (gallery().viewState == from || gallery().viewState % 2 == 0 || gallery().viewState < 0); j++) {
                frames(1);
            }
        }
        waitFor(1);
    }

    private static WidgetGallery gallery() {
        return (WidgetGallery) home.focusWidget;
    }

    /**
     * Frames until the gallery shows the page of this state (1 main, 5 details, 7 category, 9 all, 11 search,
     * 13 installed) and its window is open (state 0), as a user waits for the page before pressing a key.
     */
    private static WidgetGallery waitFor(int state) throws Exception {
        // Stops only when the page matches, the window is open (state 0) and the home screen has
        // no loader; the limit is 1000 frames.
        for (int i = 0; i < 1000 && !(home.focusWidget instanceof WidgetGallery && gallery().viewState == state
                && gallery().state == 0 && home.loader == null); i++) {
            frames(1);
        }
        // On timeout the assertion message carries the window state, slide updater, next state,
        // loader and alert, to show where the gallery stopped.
        if (gallery().viewState != state) {
            assertEquals("window state " + gallery().state + ", slide " + gallery().contentPanel.getUpdater()
                    + ", next " + gallery().nextState + ", loader " + home.loader + ", alert " + AlertWidget.getInstance().isShowing()
                    + " " + AlertWidget.getInstance().alertId, state, gallery().viewState);
        }
        // Five more frames after the page is ready, before the caller presses anything.
        frames(5);
        return gallery();
    }

    private static void openGallery() throws Exception {
        // Tile 0 starts the chain that opens the gallery; waitFor(1) blocks until its main page is
        // open.
        home.keyIndex(0);
        waitFor(1);
    }

    /** The user moves the focus to the button and presses FIRE. */
    private static void press(Widget button) throws Exception {
        // Focus is set directly rather than moved with arrows; FIRE then goes through the normal
        // key path.
        app.game.requestFocus(button);
        key(FIRE);
    }

    /** The gallery's widgets of one kind (and action id, -1 = any), in screen order. */
    private static Vector find(Widget root, Class kind, int mode) {
        Vector found = new Vector();
        for (int i = 0; i < root.getChildCount(); i++) {
            Widget w = root.getChild(i);
            // With a mode other than -1 each match is cast to ScrollingLabel, so any kind searched
            // by mode must be a ScrollingLabel.
            if (kind.isInstance(w) && (mode == -1 || ((ScrollingLabel) w).getMode() == mode)) {
                found.addElement(w);
            }
            // Recurses into every child, matched or not, so results come parent first, depth
            // first.
            found.addAll(find(w, kind, mode));
        }
        return found;
    }

    private static Widget button(int mode) {
        Vector found = find(gallery(), ScrollingLabel.class, mode);
        // Fails with the action id when the page has no such button, rather than on firstElement
        // of an empty vector.
        assertFalse("button " + mode + " on the page", found.isEmpty());
        return (Widget) found.firstElement();
    }

    /** The texts on the page. */
    private static String texts() {
        // Each TextLabel text, then each ScrollingLabel text, plus getText2 for LabelWidgets,
        // followed by '|', so contains checks can match any string on the page.
        StringBuffer all = new StringBuffer();
        Vector labels = find(gallery(), TextLabel.class, -1);
        for (int i = 0; i < labels.size(); i++) {
            all.append(((TextLabel) labels.elementAt(i)).getText()).append('|');
        }
        Vector buttons = find(gallery(), ScrollingLabel.class, -1);
        for (int i = 0; i < buttons.size(); i++) {
            all.append(((ScrollingLabel) buttons.elementAt(i)).getText()).append('|');
            if (buttons.elementAt(i) instanceof LabelWidget) {
                all.append(((LabelWidget) buttons.elementAt(i)).getText2()).append('|');
            }
        }
        return all.toString();
    }

    /** How many catalogue widgets are in the category (null: any) and have the text in their title (null: any). */
    private static int widgets(String category, String inTitle) throws Exception {
        int n = 0;
        File[] folders = catalogue.listFiles();
        for (int i = 0; i < folders.length; i++) {
            File def = new File(folders[i], "widget.json");
            if (def.isFile()) {
                JsonObject w = new JsonObject(new String(Files.readAllBytes(def.toPath()), StandardCharsets.UTF_8));
                // The category is matched on the array text with its quotes, so it must equal a
                // whole entry; titles are lower-cased, so callers pass lower-case text. For
                // example, w2012 counts for both TOOLS and NEWS.
                if ((category == null || w.getArray("categories").toString().contains("\"" + category + "\""))
                        && (inTitle == null || w.getString("title").toLowerCase().contains(inTitle))) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The folder that cannot be installed shows its error; after OK no alert is left and the gallery takes keys. */
    @Test
    public void aBrokenPreInstallFolderLeavesTheGalleryUsableAfterItsError() throws Exception {
        AlertWidget alert = AlertWidget.getInstance();
        // Depends on running first: the broken folder's error from the opening in start is still
        // on screen.
        assertTrue(alert.isShowing());
        assertEquals(1001, alert.alertId);
        key(FIRE); // OK
        frames(20);
        assertFalse("alert " + alert.alertId, alert.isShowing() || alert.hasPending());
        Widget focus = app.game.getFocus();
        key(DOWN);
        // Focus moves on DOWN only if no alert is taking the keys any longer.
        assertTrue(focus != app.game.getFocus());
    }

    @Test
    public void aFirstOpeningInstallsThePreInstalledWidgets() throws Exception {
        assertTrue(slotOf("w1002") > 0);
        assertFalse(WnwSettings.getInstance().needsPreInstall);
        JsonArray ids = FileHelper.getInstance().loadJson("widinst.json").getArray("ids");
        assertEquals("gallery", ids.getString(0));
        // widinst.json lists tmoIds by slot, with the gallery at index 0, so w1002's slot index
        // holds its tmoId.
        assertEquals(((WidgetInfo) WidgetInfoHelper.getInstance().items[slotOf("w1002")]).tmoId, ids.getString(slotOf("w1002")));
        // an installed widget is not offered in the gallery
        assertEquals(-1, texts().indexOf("Dice"));
    }

    @Test
    public void bBrowseShowsTheHotWidgetTheCategoriesAndPagesThroughTheLists() throws Exception {
        WidgetGallery gallery = gallery();
        String main = texts();
        assertTrue(main, main.contains("Headlines"));
        int tools = widgets("TOOLS", null), all = widgets(null, null) - 1; // all but Dice, pre-installed
        assertTrue(main, main.contains("News (" + widgets("NEWS", null) + ")") && main.contains("Tools (" + tools + ")"));
        assertEquals(-1, main.indexOf("Fun")); // its only widget, Dice, is installed
        // The last of these two buttons belongs to Tools and is pressed further down.
        assertEquals(2, find(gallery, ContactButton.class, 220).size()); // "see all" per section
        JsonObject cached = FileHelper.getInstance().loadJson("gallery/TOOLS_OPT.json");
        assertNotNull(cached.getString("etag"));
        // The cached Tools list must be stamped within the last 600000 ms, ten minutes.
        assertTrue(System.currentTimeMillis() - cached.getLong("datestamp") < 600000);
        assertNotNull(FileHelper.getInstance().loadJson("gallery/categories.json").getString("etag"));
        // the icons come in the background
        for (int i = 0; i < 300 && !FileHelper.getInstance().fileExists("gallery/w1003/w1003.png"); i++) {
            frames(1);
        }
        assertTrue(FileHelper.getInstance().fileExists("gallery/w1003/w1003.png"));

        // "see all" of Tools: 10 a page
        press((Widget) find(gallery, ContactButton.class, 220).lastElement());
        waitFor(7);
        // The page label reads "n of m", where m = (tools - 1) / 10 + 1, pages of ten rounded up;
        // for example, 13 tools give 12 / 10 + 1 = 2.
        String pages = " " + app.strings.getString("generalof") + " " + ((tools - 1) / 10 + 1);
        assertTrue(texts(), texts().contains("1" + pages));
        assertEquals(10, find(gallery, LabelWidget.class, -1).size());
        press(button(1002)); // next
        waitFor(7);
        assertTrue(texts(), texts().contains("2" + pages));
        // The second page holds the rest, at most ten.
        assertEquals(Math.min(10, tools - 10), find(gallery, LabelWidget.class, -1).size());
        press(button(1001)); // prev
        waitFor(7);
        assertTrue(texts().contains("1" + pages));
        key(RIGHT_SOFT); // back to the main page
        waitFor(1);

        // "view all widgets": every widget not installed (Headlines, Rates, 12 tools)
        press(button(400));
        waitFor(9);
        // all counts every catalogue widget except Dice and is paged the same way.
        assertTrue(texts(), texts().contains("1 " + app.strings.getString("generalof") + " " + ((all - 1) / 10 + 1)));
        press(button(1002));
        waitFor(9);
        assertEquals(Math.min(10, all - 10), find(gallery, LabelWidget.class, -1).size());
        key(RIGHT_SOFT);
        waitFor(1);
    }

    @Test
    public void cSearchMatchesTitlesAndSaysWhenNothingMatches() throws Exception {
        WidgetGallery gallery = gallery();
        app.game.requestFocus(gallery.searchField);
        for (int i = 0; i < 6; i++) {
            key(-8); // clear: the field starts with "Search"
        }
        // multi-tap "rat": 7 7 7 (r), 2 (a), 8 (t)
        key('7');
        key('7');
        key('7');
        key('2');
        key('8');
        assertEquals("rat", gallery.searchField.getText());
        press(button(100)); // Go
        waitFor(11);
        Vector results = find(gallery, LabelWidget.class, -1);
        // The search must return exactly the catalogue titles that contain "rat" when lower-cased.
        assertEquals(widgets(null, "rat"), results.size());
        assertTrue(((LabelWidget) results.firstElement()).getText().toLowerCase().contains("rat"));
        key(RIGHT_SOFT);
        waitFor(1);

        gallery.searchField.setText("tool 12"); // in two categories, found once
        press(button(100));
        waitFor(11);
        // widgets counts folders, so Tool 12 counts once, and the result list must not show it
        // twice.
        assertEquals(widgets(null, "tool 12"), find(gallery, LabelWidget.class, -1).size());
        key(RIGHT_SOFT);
        waitFor(1);

        gallery.searchField.setText("zzz");
        press(button(100));
        waitFor(11);
        // With no match, the page shows the gallerynowidgets string.
        assertTrue(texts(), texts().contains(app.strings.getString("gallerynowidgets")));
    }

    @Test
    public void fDownloadInstallsTheWidgetIntoAHomeSlotThatSurvivesARestart() throws Exception {
        press(button(101)); // the hot widget: Headlines
        WidgetGallery gallery = waitFor(5);
        String details = texts();
        assertTrue(details, details.contains("Headlines") && details.contains(app.strings.getString("galleryauthor") + ": ")
                && details.contains(app.strings.getString("gallerycost") + ": "));
        // The hot widget is catalogue entry w1001.
        assertEquals("w1001", gallery.selectedWidget.widgetDefinitionId);

        press(button(1302)); // Download
        boolean progress = false;
        // Frames 10 ms apart until the installed page (13) is open; progress records whether alert
        // 100 showed at any frame, since it may close before the loop ends.
        for (int i = 0; i < 1000 && !(gallery().viewState == 13 && gallery().state == 0); i++) {
            frame();
            progress |= AlertWidget.getInstance().isShowing() && AlertWidget.getInstance().alertId == 100;
            Thread.sleep(10);
        }
        assertTrue("the install progress alert", progress);
        waitFor(13);
        // installThread is static and is null once the install has ended; the cancel test checks
        // the same field.
        assertNull(WidgetGallery.installThread);
        String done = texts();
        assertTrue(done, done.contains(app.strings.getString("galleryopenwidget")) && done.contains(app.strings.getString("galleryiconmorewidgets")));

        int slot = slotOf("w1001");
        assertTrue(slot > 0);
        WidgetInfo installed = (WidgetInfo) WidgetInfoHelper.getInstance().items[slot];
        // Both files must exist in the folder named by the new tmoId.
        assertTrue(FileHelper.getInstance().fileExists(installed.tmoId + "/headlines.xml"));
        assertTrue(FileHelper.getInstance().fileExists(installed.tmoId + "/widgetdef.json"));
        // The server must list the new tmoId among its observers.
        assertTrue(server.getObservers().contains(installed.tmoId));
        // widinst.json stores slot n's tmoId at "ids." + slot, read here by dotted path.
        assertEquals(installed.tmoId, FileHelper.getInstance().loadJson("widinst.json").getString("ids." + slot));

        press(button(1402)); // Close: back to the home screen
        // Close returns to the home screen, seen as focusWidget null.
        for (int i = 0; i < 300 && home.focusWidget != null; i++) {
            frames(1);
        }
        assertNull(home.focusWidget);
        // what the next start does (WnwApp.start2)
        WidgetInfoHelper.getInstance().loadInstalledWidgets();
        assertEquals(installed.tmoId, ((WidgetInfo) WidgetInfoHelper.getInstance().items[slot]).tmoId);
        assertEquals("Headlines", ((WidgetInfo) WidgetInfoHelper.getInstance().items[slot]).title);
    }

    @Test
    public void dCancellingAnInstallLeavesNoWidget() throws Exception {
        press(button(400));
        waitFor(9);
        press((Widget) find(gallery(), LabelWidget.class, -1).firstElement());
        WidgetGallery gallery = waitFor(5);
        String id = gallery.selectedWidget.widgetDefinitionId;
        press(button(1302));
        // Waits up to 300 frames for the progress alert before sending its Cancel key.
        for (int i = 0; i < 300 && !(AlertWidget.getInstance().isShowing() && AlertWidget.getInstance().alertId == 100); i++) {
            frames(1);
        }
        assertEquals(100, AlertWidget.getInstance().alertId);
        AlertWidget.getInstance().setKeyState(25, 0, false); // Cancel
        // Cancelling must end the install thread, leave the widget in no slot and keep the details
        // page (5) open.
        for (int i = 0; i < 300 && WidgetGallery.installThread != null; i++) {
            frames(1);
        }
        assertNull(WidgetGallery.installThread);
        assertEquals(-1, slotOf(id));
        assertEquals(5, gallery().viewState);
    }

    @Test
    public void eFullStoreAndFailedInstallShowTheirAlerts() throws Exception {
        press(button(400));
        waitFor(9);
        // Takes the last widget on the first all-widgets page, not the first one the cancel test
        // took.
        press((Widget) find(gallery(), LabelWidget.class, -1).lastElement());
        WidgetGallery gallery = waitFor(5);
        String id = gallery.selectedWidget.widgetDefinitionId;

        // the catalogue no longer has the widget: the record request fails
        File folder = new File(catalogue, id), aside = new File(catalogue, id + "-gone");
        // While renamed, the folder is missing from the served catalogue; finally renames it back
        // so the catalogue is whole again.
        assertTrue(folder.renameTo(aside));
        try {
            press(button(1302));
            for (int i = 0; i < 300 && AlertWidget.getInstance().alertId != 1001; i++) {
                frames(1);
            }
            assertEquals(1001, AlertWidget.getInstance().alertId);
            assertEquals(-1, slotOf(id));
        } finally {
            aside.renameTo(folder);
        }
        // Dismisses the error alert so the next press reaches the Download button.
        AlertWidget.getInstance().setKeyState(8, 0, false);

        // every home slot taken
        WidgetInfoHelper helper = WidgetInfoHelper.getInstance();
        // Adds fillers until getWidgetCount reaches 20, which the test treats as every home slot
        // taken.
        for (int i = helper.getWidgetCount(); i < 20; i++) {
            WidgetInfo filler = new WidgetInfo();
            filler.widgetDefinitionId = "filler" + i;
            helper.insertWidget(-1, filler);
        }
        try {
            press(button(1302));
            for (int i = 0; i < 300 && AlertWidget.getInstance().alertId != 112; i++) {
                frames(1);
            }
            assertEquals(112, AlertWidget.getInstance().alertId);
            assertEquals(-1, slotOf(id));
        } finally {
            // Restores the widget list from storage, even when the expected alert did not appear.
            helper.loadInstalledWidgets();
        }
    }

    /** Widgets whose icons are already loaded get those icons on their buttons, each its own. */
    @Test
    public void gLoadedIconsGoToTheirOwnButtons() throws Exception {
        // Two different solid colours, so one pixel shows which icon a button received.
        int[] colours = { 0xff0000, 0x0000ff };
        ContactButton[] buttons = new ContactButton[2];
        WidgetInfo[] infos = new WidgetInfo[2];
        for (int i = 0; i < 2; i++) {
            infos[i] = new WidgetInfo();
            infos[i].widgetDefinitionId = "w100" + i;
            infos[i].iconUrl = "icon.png";
            infos[i].iconImage = Image.createImage(40, 40);
            Graphics g = infos[i].iconImage.getGraphics();
            g.setColor(colours[i]);
            g.fillRect(0, 0, 40, 40);
            // Buttons start with no image; getImage is non-null once the loader gives them one.
            buttons[i] = new ContactButton(0, 0, 48, 48, "", null, 0, null, 40, (byte) 0);
        }
        // Queues both pairs in one chain on the loader singleton, then starts it once.
        AsyncWidgetIconLoader.getInstance().enqueue(infos[0], buttons[0], Boolean.TRUE)
                .enqueue(infos[1], buttons[1], Boolean.TRUE).start();
        AppDriver.waitUntil("icons", () -> buttons[0].getImage() != null && buttons[1].getImage() != null);
        for (int i = 0; i < 2; i++) {
            int[] pixel = new int[1];
            // Reads the pixel at (5, 5) and masks off alpha, so red must be on button 0 and blue
            // on button 1.
            buttons[i].getImage().getRGB(pixel, 0, 1, 5, 5, 1, 1);
            assertEquals(colours[i], pixel[0] & 0xffffff);
        }
    }
}
