/*
 * Runs the MIDlet once inside the JVM and drives its application services directly from the tests:
 * roaming alerts, client and companion installs through the ApplicationManager, active-user
 * events, memory-card changes, browser requests and the menu items. The MIDlet, the settings
 * singleton and the alert widget are shared with ConfigurationTest through started(), so each test
 * resets what it changed and closeAlerts restores network, properties and flags. setUp writes a
 * catalogue whose client (4.1) and companion (1.91) are newer than the installed ones and serves
 * it on a free local port. Background work is awaited by polling with waitFor, and queued alerts
 * appear only when frame() renders.
 */
package WNW4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import com.sonyericsson.ams.ApplicationManager;
import com.sun.net.httpserver.HttpServer;

import unnamed.AlertWidget;
import unnamed.AppDriver;
import unnamed.FileHelper;
import unnamed.JsonObject;
import unnamed.ListScreen;
import unnamed.MidpTestSupport;
import unnamed.Screen;
import unnamed.ScrollingLabel;
import unnamed.TextUtil;
import wnwserver.WnwServer;

/**
 * The application services of issue 8 as the running MIDlet does them: roaming check, client and companion update,
 * active-user count, memory card, browser, About and Exit. The MIDlet runs on T-Mobile's network (home) and talks to
 * the stand-in server; its catalogue copy offers a newer client (4.1) and companion (1.91).
 */
public class AppServicesTest {

    /**
     * Key codes passed to AlertWidget.setKeyState; ConfigurationTest answers "No" with RIGHT_SOFT.
     */
    static final int FIRE = 8, LEFT_SOFT = 24, RIGHT_SOFT = 25;

    /**
     * Static so that every test class in the JVM shares one running MIDlet.
     */
    private static WNW4Midlet midlet;
    private static MIDletAccess midletAccess;
    private static WnwServer server;
    private static File catalogue;

    /** Starts the MIDlet on T-Mobile's home network, once per JVM. */
    static synchronized WnwApp started() throws Exception {
        MidpTestSupport.useTMobileNetwork();
        if (midlet == null) {
            MidpTestSupport.init();
            midlet = new WNW4Midlet();
            midletAccess = MIDletBridge.getMIDletAccess(midlet);
            midletAccess.startApp();
        }
        return WnwApp.getInstance2();
    }

    /** One turn of the frame loop: shows the next queued alert. */
    static void frame() {
        // Renders into a throwaway 240x320 image; only the frame's side effects matter.
        WnwApp.getInstance2().renderFrame(Image.createImage(240, 320).getGraphics());
    }

    /** The user answers the alert on screen with a key. */
    static void answer(int zeroed, int key) {
        frame();
        AlertWidget alert = AlertWidget.getInstance();
        // Fails with the expected id if no alert came up, before any key is pressed.
        assertTrue("alert " + zeroed + " is shown", alert.isShowing());
        assertEquals(zeroed, alert.alertId);
        alert.setKeyState(key, 0, false);
    }

    private static WnwSettings stored() {
        // A fresh instance read from the "WNWSETTINGS" store shows what was persisted, not what
        // the shared singleton holds in memory.
        WnwSettings stored = new WnwSettings();
        stored.loadSettings("WNWSETTINGS");
        return stored;
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s. The final check makes a timeout fail with
        // the message what.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    @BeforeClass
    public static void setUp() throws Exception {
        WnwApp app = started();
        // markKeyPressed(0) is called before any test runs.
        app.markKeyPressed(0);
        // The running client claims 4.0, so the catalogue's 4.1 counts as newer.
        MidpTestSupport.appProperties.put("MIDlet-Version", "4.0");
        // the server's catalogue with a newer client and companion MIDlet
        catalogue = MidpTestSupport.copyCatalogue();
        File jad = new File(catalogue, "WNW4.jad"), bgJad = new File(catalogue, "WNW4BG.jad");
        Files.write(jad.toPath(), "MIDlet-Name: WNW4\nMIDlet-Vendor: T-Mobile\nMIDlet-Version: 4.1\n".getBytes(StandardCharsets.UTF_8));
        Files.write(bgJad.toPath(), "MIDlet-Name: WNW4BG\nMIDlet-Vendor: KDBTechnology\nMIDlet-Version: 1.91\n".getBytes(StandardCharsets.UTF_8));
        // Zero-filled jars whose lengths, 3000 and 2000, are asserted after the downloads.
        Files.write(new File(catalogue, "WNW4.jar").toPath(), new byte[3000]);
        Files.write(new File(catalogue, "WNW4BG.jar").toPath(), new byte[2000]);
        File csdFile = new File(catalogue, "csd.json");
        JsonObject csd = new JsonObject(new String(Files.readAllBytes(csdFile.toPath()), StandardCharsets.UTF_8));
        // The "clients" entry maps each MIDlet name to the jad and jar paths written just above.
        csd.put("clients", new JsonObject()
                .put("WNW4", new JsonObject().put("jad", jad.getPath()).put("jar", new File(catalogue, "WNW4.jar").getPath()))
                .put("WNW4BG", new JsonObject().put("jad", bgJad.getPath()).put("jar", new File(catalogue, "WNW4BG.jar").getPath())));
        Files.write(csdFile.toPath(), csd.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port; server.base() gives the resulting URL.
        server = new WnwServer(0, catalogue).start();

        // the CSD document as the client loads it (R2)
        HttpConnection c = (HttpConnection) Connector.open(server.base() + "/csd/tmode/configuration.json?ua=x");
        WnwSettings settings = WnwSettings.getInstance();
        // The fetched document is applied and the persisted settings are then reloaded into the
        // singleton.
        settings.csdDocument = new JsonObject(TextUtil.decode(WnwApp.readStream(c.openDataInputStream())));
        settings.applyConfiguration(true);
        settings.loadSettings("WNWSETTINGS");
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
        // Clears the document from the shared singleton that outlives this class.
        WnwSettings.getInstance().csdDocument = null;
    }

    @After
    public void closeAlerts() {
        AppDriver.dismissAlerts();
        MidpTestSupport.useTMobileNetwork();
        // Properties are reloaded after the network is reset so that the app sees the home network
        // again.
        WnwApp.getInstance2().reloadProperties();
        WnwSettings.getInstance().forceSuspended = false;
        WnwApp.connectionAllowed = true;
    }

    @Test
    public void roamingAndComingHomeShowTheAlertsAndConnectionsFollowTheSettings() throws Exception {
        WnwApp app = started();
        WnwSettings settings = WnwSettings.getInstance();
        // Connections are allowed at home but not while roaming, and the app starts out believing
        // it is at home.
        settings.connectNotRoam = true;
        settings.connectRoaming = false;
        settings.roaming = false;

        // the phone enters Austria's network
        System.setProperty("com.sonyericsson.net.cmcc", "232");
        // run() is called on the test thread, so the check has finished before the assertions.
        new ServiceRefreshTask(app).run();
        assertTrue(AlertWidget.getInstance().isShowing());
        assertEquals(301, AlertWidget.getInstance().alertId);
        assertFalse(WnwApp.connectionAllowed);
        assertTrue(stored().roaming);
        // Closes the roaming alert so that the next alert can be shown.
        AlertWidget.getInstance().setKeyState(FIRE, 0, false);

        // and comes home
        System.setProperty("com.sonyericsson.net.cmcc", "262");
        new ServiceRefreshTask(app).run();
        assertEquals(302, AlertWidget.getInstance().alertId);
        assertTrue(WnwApp.connectionAllowed);
        assertFalse(stored().roaming);
    }

    @Test
    public void aQueuedAlertIsTakenOutOfTheQueueWhereverItWaits() throws Exception {
        started();
        AlertWidget alert = AlertWidget.getInstance();
        // The enqueued ids are 501, 502 and 503. keyIndex removes 501 from the queue and reports
        // false the second time. The assertions then pin the order: 503 is shown before 502, and
        // the queue is empty afterwards.
        synchronized (AppDriver.class) { // no frame shows a queued alert meanwhile
            alert.enqueueAlert(501, 1, "t1", "m1", false);
            alert.enqueueAlert(502, 1, "t2", "m2", false);
            alert.enqueueAlert(503, 1, "t3", "m3", false);
            assertTrue(alert.keyIndex(501));
            assertFalse(alert.keyIndex(501));
            alert.showNextAlert();
            assertEquals(503, alert.alertId);
            alert.closeAfterDelay();
            alert.showNextAlert();
            assertEquals(502, alert.alertId);
            assertFalse(alert.hasPending());
        }
    }

    @Test
    public void newerClientIsSavedDownloadedAndHandedToTheApplicationManager() throws Exception {
        WnwApp app = started();
        // A zero timestamp makes the upgrade check due.
        WnwSettings.getInstance().lastUpgradeCheck = 0;

        new ServiceTickTask(app).run();
        // The jad is saved to the local store before the user is asked with alert 600.
        assertTrue(new String(FileHelper.getInstance().loadBytes("WNW4.jad"), StandardCharsets.UTF_8).contains("MIDlet-Version: 4.1"));
        answer(600, FIRE);

        ApplicationManager ams = ApplicationManager.getApplicationManager();
        // The install runs in the background after the user agrees, so the test waits for the
        // ApplicationManager to see the jar.
        waitFor("the client is installed", () -> (FileHelper.getInstance().getBasePath() + "WNW4.jar").equals(ams.getInstalledJar()));
        assertEquals(FileHelper.getInstance().getBasePath() + "WNW4.jad", ams.getInstalledJad());
        assertEquals("4.1", ams.getApplication("WNW4", "T-Mobile").getProperty("MIDlet-Version"));
        assertEquals(3000, FileHelper.getInstance().loadBytes("WNW4.jar").length);
    }

    @Test
    public void sameClientVersionOnlyRecordsTheCheck() throws Exception {
        WnwApp app = started();
        // Temporarily reports the catalogue's own version. The finally block puts 4.0 back so that
        // later tests still see an older client.
        MidpTestSupport.appProperties.put("MIDlet-Version", "4.1");
        WnwSettings.getInstance().loadSettings("WNWSETTINGS");
        WnwSettings.getInstance().lastUpgradeCheck = 0;
        try {
            app.checkForUpdate();
        } finally {
            MidpTestSupport.appProperties.put("MIDlet-Version", "4.0");
            WnwSettings.getInstance().loadSettings("WNWSETTINGS");
        }
        // An equal version queues no alert, but the check time is still persisted.
        assertFalse(AlertWidget.getInstance().hasPending());
        assertTrue(stored().lastUpgradeCheck > 0);
    }

    @Test
    public void olderCompanionMidletIsUpdated() throws Exception {
        WnwApp app = started();
        ApplicationManager ams = ApplicationManager.getApplicationManager();
        // An installed companion at 1.5 is older than the catalogue's 1.91.
        FileHelper.getInstance().saveBytes("old.jad", "MIDlet-Name: WNW4BG\nMIDlet-Vendor: KDBTechnology\nMIDlet-Version: 1.5\n".getBytes());
        ams.installApplication(FileHelper.getInstance().getBasePath() + "old.jad", FileHelper.getInstance().getBasePath() + "old.jar", true);

        // run() on the test thread makes the update finish before the assertions.
        new BackgroundUpdateThread(app).run();

        assertEquals(FileHelper.getInstance().getBasePath() + "WNW4BG.jad", ams.getInstalledJad());
        assertEquals(FileHelper.getInstance().getBasePath() + "WNW4BG.jar", ams.getInstalledJar());
        assertEquals("1.91", ams.getApplication("WNW4BG", "KDBTechnology").getProperty("MIDlet-Version"));
        assertEquals(2000, FileHelper.getInstance().loadBytes("WNW4BG.jar").length);
    }

    @Test
    public void activeUserIsCountedOncePerCountingPeriod() throws Exception {
        WnwApp app = started();
        // A zero timestamp makes the counting period elapsed. The event count is taken as a
        // baseline because the server counts across tests.
        WnwSettings.getInstance().lastActiveUserTime = 0;
        int before = server.getEventCount("USER_IS_ACTIVE");

        new ActiveUserTimerTask(app).run();
        assertEquals(before + 1, server.getEventCount("USER_IS_ACTIVE"));
        assertTrue(System.currentTimeMillis() - WnwSettings.getInstance().lastActiveUserTime < 10000);

        // within the CSD's counting period (active-user-counting.counting-period) nothing is posted
        new ActiveUserTimerTask(app).run();
        // The second run falls inside the period, so the count stays at baseline plus one.
        assertEquals(before + 1, server.getEventCount("USER_IS_ACTIVE"));
    }

    @Test
    public void newMemoryCardGetsTheWidgetStoreWhenTheUserAgrees() throws Exception {
        WnwApp app = started();
        String root = WnwSettings.getInstance().fileRoot;
        File store = new File(MidpTestSupport.fileRoot, root + "WNW4");
        File aside = new File(MidpTestSupport.fileRoot, root + "WNW4-services-test");
        AppDriver.deleteTree(aside);
        assertTrue(store.isDirectory());

        // Removing the card root suspends the app until the alert is answered.
        app.rootChanged(FileSystemListener.ROOT_REMOVED, root);
        assertTrue(WnwSettings.getInstance().forceSuspended);
        answer(502, FIRE);
        // Moving the store aside makes the re-added root look like a card without it. The finally
        // block deletes whatever was created and moves the original back.
        assertTrue(store.renameTo(aside));
        try {
            // a card without the store is put in
            app.rootChanged(FileSystemListener.ROOT_ADDED, root);
            frame();
            assertEquals(app.strings.getString("alertrootaddedtxt"), AlertWidget.getInstance().message);
            answer(502, FIRE);
            // Accepting builds the store with widinst.json and a gallery folder and lifts the
            // suspension, both in the background.
            waitFor("the store is on the new card", () -> new File(store, "widinst.json").isFile() && !stored().forceSuspended);
            assertTrue(new File(store, "gallery").isDirectory());
        } finally {
            AppDriver.deleteTree(store);
            aside.renameTo(store);
        }
    }

    @Test
    public void urlsGoToTheBrowserAfterTheDataCostCheck() throws Exception {
        WnwApp app = started();
        MidpTestSupport.platformRequests.clear();

        // Both requests finish asynchronously, so the test polls the recorded platform requests.
        app.openUrl("http://127.0.0.1/news", false);
        app.callMethod("callOperaBrowser", new Object[] { "http://127.0.0.1/opera" }, null);
        waitFor("both URLs reach the phone", () -> MidpTestSupport.platformRequests.contains("http://127.0.0.1/news")
                && MidpTestSupport.platformRequests.contains("http://127.0.0.1/opera"));
    }

    @Test
    public void urlsAreNotOpenedWhenConnectionsAreNotAllowed() throws Exception {
        WnwApp app = started();
        MidpTestSupport.platformRequests.clear();
        // Both connection flags are off and the warning setting is 0. closeAlerts restores
        // connectionAllowed, and the finally block restores connectNotRoam.
        WnwApp.connectionAllowed = false;
        WnwSettings.getInstance().connectNotRoam = false;
        WnwSettings.getInstance().warnOnConnect = 0;
        try {
            app.openUrl("http://127.0.0.1:1/news", false);
            // Gives any background open time to reach the platform before asserting that nothing
            // did.
            Thread.sleep(500);
        } finally {
            WnwSettings.getInstance().connectNotRoam = true;
        }
        assertTrue(MidpTestSupport.platformRequests.isEmpty());
    }

    @Test
    public void redirectToAnOpenInBrowserUrlOpensTheBrowser() throws Exception {
        WnwApp app = started();
        MidpTestSupport.platformRequests.clear();
        // A local server with a backlog of 4 on a free port; /moved answers 302 with Location
        // pointing at /browser/offer.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        String offer = "http://127.0.0.1:" + portal.getAddress().getPort() + "/browser/offer";
        portal.createContext("/moved", x -> {
            x.getResponseHeaders().set("Location", offer);
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        portal.start();
        try {
            HttpConnection c = app.getWNWConnection("http://127.0.0.1:" + portal.getAddress().getPort() + "/moved");
            // openConnection throws instead of following the redirect; the Location URL is then
            // handed to the browser as a platform request.
            app.openConnection(c, HttpConnection.GET, "");
            fail("the redirect is not followed");
        } catch (IOException expected) {
            waitFor("the redirect goes to the browser", () -> MidpTestSupport.platformRequests.contains(offer));
        } finally {
            portal.stop(0);
        }
    }

    @Test
    public void aboutShowsANewHomeScreen() throws Exception {
        WnwApp app = started();
        frame();
        Screen home = (Screen) app.game;

        // The label is built with value 5 and passed to the home screen as the "About" selection.
        home.onItemEvent(-1, new ScrollingLabel(0, 0, 10, 10, "About", null, 5), null);

        assertTrue(app.game instanceof ListScreen);
        assertNotSame(home, app.game);
        // A new ListScreen replaces the home screen and the app state becomes 20.
        assertEquals(20, app.getState());
    }

    @Test
    public void destroyAppAndTheMenusCloseSaveTheSettings() throws Exception {
        WnwApp app = started();
        frame();
        Screen home = (Screen) app.game;
        MIDletContext context = MIDletBridge.getMIDletContext();
        try {
            WnwSettings.getInstance().warnOnConnect = 6;
            // destroyApp(true) must persist the changed warning value.
            midletAccess.destroyApp(true);
            assertEquals(6, stored().warnOnConnect);

            WnwSettings.getInstance().warnOnConnect = 7;
            // The "Close" item, built with value 3, must also persist the setting.
            home.onItemEvent(-1, new ScrollingLabel(0, 0, 10, 10, "Close", null, 3), null);
            assertEquals(7, stored().warnOnConnect);
        } finally {
            // the test set-up's MIDlet context goes on for the other tests
            MIDletBridge.registerMIDletContext(context);
            MIDletBridge.setCurrentMIDlet(context.getMIDlet());
            WnwSettings.getInstance().warnOnConnect = 0;
            WnwSettings.getInstance().saveSettings();
        }
    }
}
