/*
 * Runs the real MIDlet under the emulator and drives it with key presses and frames to manage
 * installed widgets. Each outcome is checked three ways: in the in-memory widget list, in the
 * files the client writes on the card, and in the observers WnwServer holds. The class set-up
 * copies the catalogue, adds five pushed widgets to the copy, pre-installs eight widgets onto a
 * fresh card and waits for the home grid. Every test shares that one app, server and card, so a
 * delete, move or upgrade made by one test stays for the tests after it. Most tests therefore find
 * their widget by definition id through slotOf rather than by grid position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppDriver.frames;
import static unnamed.AppDriver.inBackground;
import static unnamed.AppDriver.key;
import static unnamed.AppDriver.slotOf;
import static unnamed.AppDriver.waitUntil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import WNW4.WNW4Midlet;
import WNW4.WnwApp;
import WNW4.WnwSettings;
import wnwserver.WnwServer;

/**
 * Managing installed widgets as a user does from the home grid: delete, move, deactivate and activate, upgrade
 * (optional, mandatory, revoke) and push notifications. The widgets are installed from the stand-in server through
 * the client's own install (PreInstallThread → WidgetInfoHelper.installWidget); the test changes the server's
 * catalogue copy (versions, feeds) as the operator would.
 */
public class ManageWidgetsTest {

    /** The soft-alert script of the "Alerts" widget: shows a note with the new feed's title. */
    private static final String SOFT_ALERT = "<widget><function name=\"scriptinit\">"
            + "jwareApp.addNotification(905, 1, widgetInfo.getTitle(), widgetInfo.getFeedJSON().getString(\"title\"), false);"
            + "</function></widget>";

    /**
     * Started in start() over the catalogue copy; getObservers shows which tmoIds currently have
     * an observer registered.
     */
    private static WnwServer server;
    /**
     * Temporary copy that the tests edit to publish versions, feeds and flags; WnwServer serves
     * from this copy.
     */
    private static File catalogue;
    /**
     * Card folder the client installs into: widinst.json, one folder per widget named by its
     * tmoId, and the gallery cache.
     */
    private static File wnw;
    /**
     * Running app; its game field is the current screen, expected to be a WidgetGrid once home is
     * shown.
     */
    private static WnwApp app;

    @BeforeClass
    public static void start() throws Exception {
        // init also empties the record stores, so nothing saved by an earlier test class reaches
        // this start.
        MidpTestSupport.init();
        MidpTestSupport.useTMobileNetwork();
        catalogue = MidpTestSupport.copyCatalogue();
        // a pushed widget with a soft-alert script
        File alerts = new File(catalogue, "w1996");
        alerts.mkdirs();
        Files.copy(new File(catalogue, "w1002/icon.png").toPath(), new File(alerts, "icon.png").toPath());
        write(new File(alerts, "widget.json"), "{\"title\": \"Alerts\", \"version\": \"1.0\", \"categories\": [\"NEWS\"],"
                + " \"staticextensions\": {\"usepush\": true, \"nofeed\": false, \"hassoftalerts\": true, \"deletable\": false}}");
        write(new File(alerts, "assets.json"), "{\"kscript\": {\"savename\": \"alerts.xml\"}, \"softalertkscript\": {\"savename\": \"soft.xml\"}}");
        write(new File(alerts, "alerts.xml"), "<widget><function name=\"scriptinit\">x = 1;</function></widget>");
        write(new File(alerts, "soft.xml"), SOFT_ALERT);
        write(new File(alerts, "feed.json"), "{\"title\": \"Quiet\"}");
        // one the operator will withdraw, and one to manage from its own window
        pushedWidget("w1995", "Old news");
        pushedWidget("w1994", "Ticker");
        // one to delete, and one whose own script says when it is deactivated
        pushedWidget("w1992", "Weather");
        pushedWidget("w1993", "Quotes");
        // Replaces the kscript that pushedWidget wrote for w1993 (its assets.json names
        // w1993.xml). The new script has an onDeactivate function that raises alert 933, which the
        // last test waits for.
        write(new File(catalogue, "w1993/w1993.xml"), "<widget><function name=\"scriptinit\">x = 1;</function><function name=\"onDeactivate\">"
                + "jwareApp.addNotification(933, 1, \"Quotes\", \"off\", false);</function></widget>");
        server = new WnwServer(0, catalogue).start();

        // Fresh card folder bound to the server's base URL; the eight ids below are the three
        // shipped widgets plus the five added above.
        wnw = AppDriver.newCard(server.base());
        String[] ids = { "w1001", "w1002", "w1003", "w1996", "w1995", "w1994", "w1992", "w1993" };
        for (int i = 0; i < ids.length; i++) {
            AppDriver.preInstallFolder(new File(wnw, ids[i]), ids[i], catalogue, server.base());
        }
        // the home screen this start makes; screens of earlier test classes stop listening to alerts
        final Object before = WnwApp.getInstance2().game;
        if (before != null) {
            AlertWidget.getInstance().clearListeners();
        }
        WNW4Midlet midlet = new WNW4Midlet();
        // MIDletBridge's access object lets the test call startApp, which is protected on the
        // MIDlet itself.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        app = WnwApp.getInstance2();
        waitUntil("home screen", new Callable<Boolean>() {
            public Boolean call() {
                return app.game instanceof WidgetGrid && app.game != before;
            }
        });
        // After the install pass every id must sit in a slot above 0; the delete tests rely on
        // slotOf going below 0 once a widget is gone.
        AppDriver.preInstall();
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i] + " installed", slotOf(ids[i]) > 0);
        }
        frames(100);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** A catalogue widget with a feed and push, whose script does nothing. */
    private static void pushedWidget(String id, String title) throws Exception {
        // The same layout as the Alerts widget but deletable and without soft alerts; the feed's
        // title repeats the widget title.
        File w = new File(catalogue, id);
        w.mkdirs();
        Files.copy(new File(catalogue, "w1001/icon.png").toPath(), new File(w, "icon.png").toPath());
        write(new File(w, "widget.json"), "{\"title\": \"" + title + "\", \"version\": \"1.0\", \"categories\": [\"NEWS\"],"
                + " \"staticextensions\": {\"usepush\": true, \"nofeed\": false, \"deletable\": true}}");
        write(new File(w, "assets.json"), "{\"kscript\": {\"savename\": \"" + id + ".xml\"}}");
        write(new File(w, id + ".xml"), "<widget><function name=\"scriptinit\">x = 1;</function></widget>");
        write(new File(w, "feed.json"), "{\"title\": \"" + title + "\"}");
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static WidgetGrid home() {
        return (WidgetGrid) app.game;
    }

    private static WidgetInfoHelper widgets() {
        return WidgetInfoHelper.getInstance();
    }

    private static WidgetInfo widget(String widdefId) {
        return (WidgetInfo) widgets().items[slotOf(widdefId)];
    }

    /** Moves the grid's selection with the arrows onto the widget. */
    private static void select(String widdefId) throws Exception {
        // Walks the 4-column grid: left until column 0, then -2 until the row matches, then right
        // until the slot matches. For slot 6 starting at 1: one left to 0, -2 to row 1 at 4, then
        // two rights to 6.
        for (int i = 0; i < 4 && home().selectedIndex % 4 != 0; i++) {
            key(-3);
        }
        for (int i = 0; i < 20 && home().selectedIndex / 4 != slotOf(widdefId) / 4; i++) {
            key(-2);
        }
        for (int i = 0; i < 20 && home().selectedIndex != slotOf(widdefId); i++) {
            key(-4);
        }
        // Each loop is capped at 20 presses, so an unreachable slot ends here as a failed
        // assertion rather than a hang.
        assertEquals(slotOf(widdefId), home().selectedIndex);
    }

    /** Opens the grid's options menu (left soft key) once no alert is on screen; returns its list. */
    private static ScrollList openMenu() throws Exception {
        // Waits first so that the left soft key is not taken by an alert still on screen.
        waitUntil("alerts gone", new Callable<Boolean>() {
            public Boolean call() {
                return !AlertWidget.getInstance().isShowing();
            }
        });
        key(-6);
        frames(20);
        // The message lists the parent window, focus window, loader and alert state, which shows
        // what held the screen when the menu failed to come up.
        assertTrue("menu open (" + home().getParentWindow() + ", window " + home().focusWidget + ", loader " + home().loader
                + ", alert " + AlertWidget.getInstance().isShowing() + ")", home().getParentWindow() == home().activeMenu);
        return home().activeMenu.itemList;
    }

    /** Opens the grid's options menu and picks the entry with the command id. */
    private static void menu(int command) throws Exception {
        ScrollList list = openMenu();
        // Steps the focus down the entries until the focused label's mode equals the command id,
        // at most 20 presses, then FIRE picks it.
        for (int i = 0; i < 20 && ((ScrollingLabel) list.getChild(list.getFocusedIndex())).getMode() != command; i++) {
            key(-2);
        }
        assertEquals(command, ((ScrollingLabel) list.getChild(list.getFocusedIndex())).getMode());
        key(-5);
        frames(20);
    }

    /** Waits for the alert and answers it with a key. */
    private static void answer(final int zeroed, int code) throws Exception {
        // Matching the id as well keeps an unrelated alert that happens to be showing from being
        // answered instead.
        waitUntil("alert " + zeroed, new Callable<Boolean>() {
            public Boolean call() {
                return AlertWidget.getInstance().isShowing() && AlertWidget.getInstance().alertId == zeroed;
            }
        });
        key(code);
        frames(5);
    }

    /** Sets a field of the catalogue copy's widget.json, as the operator publishes a change. */
    private static void publish(String widdefId, String field, String value) throws Exception {
        File f = new File(catalogue, widdefId + "/widget.json");
        // Inserts the field right after the first brace, so {"title": "Old news", ...} becomes
        // {"revoked": true,"title": "Old news", ...}. The value is raw JSON, so a string must
        // bring its own quotes, as "\"MANDATORY_UPGRADE\"" does.
        write(f, read(f).replaceFirst("\\{", "{\"" + field + "\": " + value + ","));
    }

    /** The hourly check of the home screen (CarrierCheckTask), due now for this widget. */
    private static void checkUpgrades(WidgetInfo w) throws Exception {
        // A next-check time of 0 is always in the past, so the task checks this widget now instead
        // of waiting for its hour.
        w.nextUpdateCheck = 0;
        inBackground(new CarrierCheckTask(home(), home()));
    }

    /** Opens the widget from the grid (FIRE) and waits for its window. */
    private static WidgetWindow open(String widdefId) throws Exception {
        select(widdefId);
        key(-5);
        waitUntil("window open", new Callable<Boolean>() {
            public Boolean call() {
                // The window counts as open once focusWidget is set and its state is 0.
                return home().focusWidget != null && home().focusWidget.state == 0;
            }
        });
        return home().focusWidget;
    }

    /** The open widget's options menu: the entry with the command id. */
    private static void windowMenu(WidgetWindow window, int command) throws Exception {
        key(-6);
        frames(20);
        // Works like menu() but on the open window's own options list, and without waiting for
        // alerts.
        ScrollList list = window.optionsMenu.itemList;
        for (int i = 0; i < 20 && ((ScrollingLabel) list.getChild(list.getFocusedIndex())).getMode() != command; i++) {
            key(-2);
        }
        assertEquals(command, ((ScrollingLabel) list.getChild(list.getFocusedIndex())).getMode());
        key(-5);
        frames(20);
    }

    /** Closes the open widget with the right soft key. */
    private static void close() throws Exception {
        key(-7);
        waitUntil("window closed", new Callable<Boolean>() {
            public Boolean call() {
                return home().focusWidget == null;
            }
        });
    }

    private static JsonObject installed() throws Exception {
        // widinst.json lists installed tmoIds in grid order under "ids", which the move test
        // reads.
        return new JsonObject(read(new File(wnw, "widinst.json")));
    }

    private static JsonObject widgetdef(WidgetInfo w) throws Exception {
        return new JsonObject(read(new File(wnw, w.tmoId + "/widgetdef.json")));
    }

    @Test
    public void deleteRemovesTheWidgetItsFilesAndItsObserver() throws Exception {
        final WidgetInfo headlines = widget("w1001");
        // The count is taken first so the test can show that exactly one widget left the list.
        int count = widgets().getWidgetCount();
        // The observer must exist beforehand, or the later check that it is gone would prove
        // nothing.
        assertTrue(server.getObservers().contains(headlines.tmoId));
        select("w1001");
        menu(4);
        answer(101, -5); // "Do you really want to delete this widget?" Yes
        waitUntil("deleted", new Callable<Boolean>() {
            public Boolean call() {
                return slotOf("w1001") < 0 && !AlertWidget.getInstance().isShowing();
            }
        });
        // A completed delete removes the widget's folder, its server observer and its tmoId from
        // widinst.json.
        assertFalse(new File(wnw, headlines.tmoId).exists());
        assertFalse(server.getObservers().contains(headlines.tmoId));
        assertFalse(installed().toString().contains(headlines.tmoId));
        assertEquals(count - 1, widgets().getWidgetCount());
    }

    @Test
    public void moveCarriesTheWidgetOkDropsItCancelRestoresIt() throws Exception {
        // Trace: menu(7) starts moving slot 1, the right arrow swaps the carried widget into slot
        // 2, and OK keeps that order, which is also written to widinst.json.
        Object first = widgets().items[1], second = widgets().items[2];
        select(((WidgetInfo) first).widgetDefinitionId);
        menu(7);
        assertEquals(1, home().movingIndex);
        key(-4); // right: the widget travels one cell
        assertEquals(2, home().movingIndex);
        key(-5); // OK drops it
        assertEquals(-1, home().movingIndex);
        assertTrue(widgets().items[1] == second && widgets().items[2] == first);
        assertEquals(((WidgetInfo) first).tmoId, installed().getArray("ids").getString(2));

        menu(7);
        // The carried widget now sits in slot 2, so one left brings it live into slot 1. Cancel
        // then restores the order saved by the previous drop.
        key(-3); // left, then Cancel: back where it was
        assertTrue(widgets().items[1] == first);
        key(-7);
        assertEquals(-1, home().movingIndex);
        assertTrue(widgets().items[1] == second && widgets().items[2] == first);
        assertEquals(((WidgetInfo) first).tmoId, installed().getArray("ids").getString(2));
    }

    @Test
    public void deactivateDeletesTheObserverAndOpeningActivatesAgain() throws Exception {
        final WidgetInfo rates = widget("w1003");
        select("w1003");
        menu(6);
        answer(111, -5); // "The widget will no longer be updated. Deactivate it?" Yes
        waitUntil("deactivated", new Callable<Boolean>() {
            public Boolean call() {
                return !rates.active && !AlertWidget.getInstance().isShowing();
            }
        });
        // Deactivating removes the observer and writes active false into the widget's
        // widgetdef.json.
        assertFalse(server.getObservers().contains(rates.tmoId));
        assertFalse(widgetdef(rates).getBoolean("active"));

        // Opening a deactivated widget activates it again and registers a new observer.
        open("w1003"); // active again, with its observer
        assertTrue(rates.active);
        assertTrue(widgetdef(rates).getBoolean("active"));
        assertTrue(server.getObservers().contains(rates.tmoId));
        close();
    }

    @Test
    public void anOptionalUpgradeIsOfferedOnOpenAndInstalled() throws Exception {
        final WidgetInfo dice = widget("w1002");
        // Bumps the published version from 1.2 to 1.3 and marks dice.xml, so the upgraded script
        // on the card can be told apart from the old one.
        write(new File(catalogue, "w1002/widget.json"), read(new File(catalogue, "w1002/widget.json")).replace("\"1.2\"", "\"1.3\""));
        write(new File(catalogue, "w1002/dice.xml"), read(new File(catalogue, "w1002/dice.xml")) + "\n<!-- 1.3 -->");
        checkUpgrades(dice);
        assertTrue(dice.hasUpdateAvailable);
        // userActionType 1 goes with the OPTIONAL_UPGRADE action stored in the widget's
        // upgrade.json.
        assertEquals(1, dice.userActionType);
        assertEquals("OPTIONAL_UPGRADE", new JsonObject(read(new File(wnw, dice.tmoId + "/upgrade.json")))
                .getString("upgradewidgetactions.actions.0.actiontoperform"));

        select("w1002");
        key(-5);
        answer(103, -7); // "A new version of this widget is available. Update now?" Skip: it opens as it is
        waitUntil("opened", new Callable<Boolean>() {
            public Boolean call() {
                return home().focusWidget != null && home().focusWidget.state == 0;
            }
        });
        assertEquals("1.2", dice.version);
        close();
        // After close the grid's selection is still on w1002, so FIRE opens it again and the same
        // alert is offered a second time.
        key(-5);
        answer(103, -5); // asked again: Upgrade
        waitUntil("upgraded and opened", new Callable<Boolean>() {
            public Boolean call() {
                return home().focusWidget != null && home().focusWidget.state == 0;
            }
        });
        assertEquals("1.3", dice.version);
        assertFalse(dice.hasUpdateAvailable);
        assertEquals("1.3", widgetdef(dice).getString("version"));
        // The new package's files replace the old ones on the card, shown by the marker at the end
        // of dice.xml.
        assertTrue(read(new File(wnw, dice.tmoId + "/dice.xml")).endsWith("<!-- 1.3 -->"));
        close();
    }

    @Test
    public void pushedFeedsUpdateTheWidgetAndRunItsSoftAlert() throws Exception {
        final WidgetInfo alerts = widget("w1996");
        // Publishes a new feed; the widget's pushed feed is then fetched by the housekeeping task.
        write(new File(catalogue, "w1996/feed.json"), "{\"title\": \"Breaking\"}");
        // Runs on the test thread, so the feed file is written before the next assertion reads it.
        new WNW4.ServiceCheckTask(app).run(); // the housekeeping timer
        assertEquals("Breaking", new JsonObject(read(new File(wnw, alerts.tmoId + "/feed.json"))).getString("title"));
        // No background notification file is written for this feed; instead the soft-alert script
        // shows note 905 built from SOFT_ALERT.
        assertFalse(new File(wnw, "bgnotification.json").exists());
        answer(905, -5); // the soft alert's note
    }

    @Test
    public void aRevokedWidgetIsRemovedWhenOpened() throws Exception {
        final WidgetInfo old = widget("w1995");
        // the gallery's cached list of the widget's category
        write(new File(wnw, "gallery/NEWS_OPT.json"), "{\"etag\": \"x\", \"datestamp\": " + System.currentTimeMillis()
                + ", \"widgetDefinitions\": [\"w1995\"]}");
        publish("w1995", "revoked", "true");
        checkUpgrades(old);
        // After the check, the revoked flag sets userActionType to 3.
        assertEquals(3, old.userActionType);
        select("w1995");
        key(-5);
        answer(108, -5); // "This widget is no longer available and will be removed." OK
        waitUntil("removed", new Callable<Boolean>() {
            public Boolean call() {
                return slotOf("w1995") < 0 && !AlertWidget.getInstance().isShowing();
            }
        });
        assertFalse(new File(wnw, old.tmoId).exists());
        assertFalse(installed().toString().contains(old.tmoId));
        assertFalse(server.getObservers().contains(old.tmoId));
        // Removing a revoked widget also takes its id out of the cached gallery list.
        assertEquals(0, new JsonObject(read(new File(wnw, "gallery/NEWS_OPT.json"))).getArray("widgetDefinitions").size());
    }

    @Test
    public void aRefusedMandatoryUpgradeKeepsTheWidgetClosedAndNoNewVersionIsQuiet() throws Exception {
        final WidgetInfo alerts = widget("w1996");
        // The server has nothing newer at first; the check must raise no alert and must push
        // nextUpdateCheck into the future.
        checkUpgrades(alerts); // the server has nothing newer: 304, no alert
        assertFalse(alerts.hasUpdateAvailable);
        assertFalse(AlertWidget.getInstance().isShowing());
        assertTrue(alerts.nextUpdateCheck > System.currentTimeMillis());

        // Needs both the MANDATORY_UPGRADE action and a higher version (1.0 to 1.1) on the server.
        publish("w1996", "upgrade", "\"MANDATORY_UPGRADE\"");
        write(new File(catalogue, "w1996/widget.json"), read(new File(catalogue, "w1996/widget.json")).replace("\"1.0\"", "\"1.1\""));
        checkUpgrades(alerts);
        assertEquals(2, alerts.userActionType);
        select("w1996");
        key(-5);
        answer(107, -7); // "An update of this widget is required before it can be used." Cancel
        frames(20);
        // Refusing a mandatory upgrade opens no window and starts no loader. The version stays
        // 1.0, and the pending upgrade stays recorded in widgetdef.json.
        assertNull(home().focusWidget);
        assertNull(home().loader);
        assertEquals("1.0", alerts.version);
        assertTrue(widgetdef(alerts).getBoolean("hasUpdateAvailable"));
    }

    @Test
    public void fromAnOpenWidgetDeactivateAndDeleteCloseItsWindow() throws Exception {
        final WidgetInfo ticker = widget("w1994");
        // In the window's options menu, -5 is the entry answered by alert 111 (deactivate) and -6
        // the one answered by alert 101 (delete). Each action closes the window.
        windowMenu(open("w1994"), -5);
        answer(111, -5);
        waitUntil("deactivated and closed", new Callable<Boolean>() {
            public Boolean call() {
                return !ticker.active && home().focusWidget == null && !AlertWidget.getInstance().isShowing();
            }
        });
        assertFalse(server.getObservers().contains(ticker.tmoId));
        assertFalse(widgetdef(ticker).getBoolean("active"));

        windowMenu(open("w1994"), -6);
        answer(101, -5);
        waitUntil("deleted and closed", new Callable<Boolean>() {
            public Boolean call() {
                return slotOf("w1994") < 0 && home().focusWidget == null && !AlertWidget.getInstance().isShowing();
            }
        });
        assertFalse(new File(wnw, ticker.tmoId).exists());
        assertFalse(server.getObservers().contains(ticker.tmoId));
    }

    @Test
    public void deleteIsOfferedOnlyForDeletableWidgetsAndRefusedWithoutAConnection() throws Exception {
        select("w1996"); // not deletable: the grid menu's focus passes over Delete
        ScrollList list = openMenu();
        // Presses -2 once per entry while checking that no focused entry has mode 4. Because every
        // focused entry is checked, Delete can't be reached on a non-deletable widget.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(((ScrollingLabel) list.getChild(list.getFocusedIndex())).getMode() != 4);
            key(-2);
        }
        key(-7);
        frames(20);

        int count = widgets().getWidgetCount();
        select("w1002");
        // The flag is reset in finally, so later tests can still reach the server if an assertion
        // here fails.
        WnwApp.connectionAllowed = false;
        try {
            menu(4);
            waitUntil("alert", new Callable<Boolean>() {
                public Boolean call() {
                    return AlertWidget.getInstance().isShowing();
                }
            });
            assertEquals(101, AlertWidget.getInstance().alertId);
            // With no connection allowed the delete is refused with the widgetnodeletetxt message
            // rather than the confirmation question.
            assertEquals(app.strings.getString("widgetnodeletetxt"), AlertWidget.getInstance().message);
            answer(101, -5); // OK
        } finally {
            WnwApp.connectionAllowed = true;
        }
        // Leaves 150 frames for any delete to happen before checking that the widget count and
        // folder are unchanged.
        frames(150);
        assertEquals(count, widgets().getWidgetCount());
        assertTrue(new File(wnw, widget("w1002").tmoId).exists());
    }

    @Test
    public void aLongPressOnFireStartsMovingTheWidget() throws Exception {
        select(((WidgetInfo) widgets().items[2]).widgetDefinitionId);
        ((GameScreen) app).keyPressed(-5);
        for (int i = 0; i < 250 && home().movingIndex == -1; i++) {
            frames(1);
        }
        ((GameScreen) app).keyReleased(-5);
        frames(2);
        // The held FIRE started the move on the selected slot 2.
        assertEquals(2, home().movingIndex);
        key(-7); // Cancel
        assertEquals(-1, home().movingIndex);
    }

    @Test
    public void theSessionTimerRegistersADueObserverAgain() throws Exception {
        WidgetInfo alerts = widget("w1996");
        // Removes the observer directly through the server's HTTP interface, which answers 204.
        HttpConnection c = (HttpConnection) Connector.open(server.base() + "/notify/observers/" + alerts.tmoId + "/delete");
        c.setRequestMethod(HttpConnection.POST);
        assertEquals(204, c.getResponseCode());
        c.close();
        // One millisecond in the past makes the observer refresh due on the next status run.
        alerts.nextObserverRefresh = System.currentTimeMillis() - 1;
        new WNW4.AppStatusTask(app).run();
        assertTrue(server.getObservers().contains(alerts.tmoId));
        // 47 × 3,600,000 = 169,200,000 ms, so the next refresh has been scheduled more than 47
        // hours ahead.
        assertTrue(alerts.nextObserverRefresh > System.currentTimeMillis() + 47 * 3600000L);
    }

    @Test
    public void packagesServedWithoutALengthInstallAndUpgradeAndAFailedUpgradeKeepsTheVersion() throws Exception {
        // a server that answers with no length (chunked): the widget record on POST, the body below on GET
        final byte[][] body = new byte[1][];
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String url = "http://127.0.0.1:" + plain.getAddress().getPort();
        plain.createContext("/", x -> {
            // A POST gets a widget record with widgetid 77001 whose download URL points back to
            // /pack here; every other request gets body[0].
            byte[] b = x.getRequestMethod().equals("POST") ? ("{\"widgetdescriptor\": {\"widgetid\": \"77001\", \"version\": \"1.0\","
                    + " \"downloadurl\": \"" + url + "/pack\"}}").getBytes(StandardCharsets.UTF_8) : body[0];
            // With the com.sun.net.httpserver API, a response length of 0 means a chunked body
            // with no Content-Length header.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(b);
            x.close();
        });
        plain.start();
        // Saved so the finally block can point the client back at the original gallery server.
        String gallery = WnwSettings.getInstance().galleryServer;
        final WidgetInfo w = new WidgetInfo();
        try {
            HttpConnection c = (HttpConnection) Connector.open(server.base() + "/download/widgets/w1994-1.0.wnw");
            // Real package bytes for w1994, fetched once from WnwServer and then served from the
            // chunked server.
            body[0] = c.openDataInputStream().readAllBytes();
            c.close();
            w.widgetDefinitionId = "w1994";
            w.noFeed = true;
            // The install's POST now goes to the chunked server, so the widget lands in the folder
            // named by the returned widgetid, 77001.
            WnwSettings.getInstance().galleryServer = url;
            inBackground(() -> {
                try {
                    widgets().installWidget(w);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            assertTrue(new File(wnw, "77001/w1994.xml").exists());

            final byte[] pack = body[0];
            // The first round serves bytes that are not a package, the second the real package.
            for (byte[] served : new byte[][] { "no package".getBytes(StandardCharsets.UTF_8), pack }) {
                body[0] = served;
                // Rebuilt each round, so each attempt offers version 2.0 from /pack.
                w.upgradeInfo = new JsonObject("{\"upgradewidgetactions\": {\"actions\": [{\"widgetdescriptor\": {\"downloadurl\": \""
                        + url + "/pack\", \"version\": \"2.0\"}}]}}");
                inBackground(() -> {
                    try {
                        WidgetInfoHelper.doWidgetUpdate(w);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                AppDriver.dismissAlerts();
                // After the bad package the version must still be 1.0, and after the good one it
                // must be 2.0.
                assertEquals(served == pack ? "2.0" : "1.0", w.version); // a failed upgrade keeps the old version
            }
        } finally {
            WnwSettings.getInstance().galleryServer = gallery;
            AppDriver.dismissAlerts();
            AppDriver.deleteTree(new File(wnw, "77001"));
            plain.stop(0);
        }
    }

    @Test
    public void aWidgetDefinitionThatDoesNotParseLeavesABlankSlotAndTheOthersInPlace() throws Exception {
        String second = ((WidgetInfo) widgets().items[2]).widgetDefinitionId;
        File def = new File(wnw, ((WidgetInfo) widgets().items[1]).tmoId + "/widgetdef.json");
        String saved = read(def);
        write(def, "{ not json");
        try {
            widgets().loadInstalledWidgets();
            // A widget definition that fails to parse still takes its slot: the list keeps 20
            // slots, slot 1 gets a blank definition id, and the following widget stays in slot 2.
            assertEquals(20, widgets().size);
            assertEquals("", ((WidgetInfo) widgets().items[1]).widgetDefinitionId);
            assertEquals(2, slotOf(second));
        } finally {
            // Restores the file and reloads, so the later tests see the widget again.
            write(def, saved);
            widgets().loadInstalledWidgets();
        }
    }

    @Test
    public void afterADeleteTheNextDeactivatedWidgetsOwnScriptIsCalled() throws Exception {
        select("w1992");
        menu(4);
        answer(101, -5);
        waitUntil("deleted", new Callable<Boolean>() {
            public Boolean call() {
                return slotOf("w1992") < 0 && !AlertWidget.getInstance().isShowing();
            }
        });
        select("w1993");
        menu(6);
        answer(111, -5);
        // After the previous widget's delete, deactivating Quotes still runs its own script, which
        // raises alert 933.
        answer(933, -5); // the Quotes script's onDeactivate
    }
}
