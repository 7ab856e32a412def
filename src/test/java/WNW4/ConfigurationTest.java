/*
 * Checks how opening the gallery fetches the CSD config and the CSD document from a local server
 * into the WNW4 folder, and how the data-cost prompt then guards connections. Before each test,
 * the downloaded document is deleted and the bundled csdconfig.json is rewritten to point at this
 * class's server, so every test starts like a phone that has never fetched. openGallery reproduces
 * the start of WidgetUpdateThread: a presence check under the settings lock, then a wait for the
 * loaders to notify that lock. The shared MIDlet comes from AppServicesTest.started(), and the
 * shared flags are put back after each test.
 */
package WNW4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AlertWidget;
import unnamed.AppDriver;
import unnamed.FileHelper;
import unnamed.JsonObject;
import unnamed.MidpTestSupport;
import unnamed.ScriptStopException;
import unnamed.TextUtil;
import wnwserver.WnwServer;

/**
 * Issue 4's configuration job: opening the gallery or a widget (WidgetUpdateThread) loads the CSD config and the
 * CSD document from the stand-in server into the WNW4 folder, and the data-cost prompt guards the connections.
 */
public class ConfigurationTest {

    private static WnwServer server;
    private static File catalogue;

    @BeforeClass
    public static void startServer() throws Exception {
        // Makes sure the MIDlet runs even when this class is run on its own.
        AppServicesTest.started();
        catalogue = MidpTestSupport.copyCatalogue();
        server = new WnwServer(0, catalogue).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A phone that has never fetched a configuration: the bundled csdconfig.json, pointing at the test's server. */
    @Before
    public void newPhone() throws Exception {
        FileHelper files = FileHelper.getInstance();
        files.deleteFile("configuration.json");
        String bundled = TextUtil.bytesToString(files.loadBytes("/WNW4/res/csdconfig.json"));
        // The bundled URL is replaced with the base of this class's server, whose port is only
        // known at run time.
        files.saveBytes("csdconfig.json", bundled.replace("http://127.0.0.1:8080", server.base()).getBytes(StandardCharsets.UTF_8));
        WnwSettings settings = WnwSettings.getInstance();
        settings.csdDocument = null;
        settings.warnOnConnect = 0;
        settings.connectNotRoam = true;
        WnwApp.connectionAllowed = true;
    }

    @After
    public void closeAlerts() {
        AppDriver.dismissAlerts();
        WnwSettings.getInstance().csdDocument = null;
        WnwSettings.getInstance().forceSuspended = false;
        WnwSettings.getInstance().connectNotRoam = true;
        WnwSettings.getInstance().warnOnConnect = 0;
        WnwApp.connectionAllowed = true;
    }

    /** What WidgetUpdateThread does before it opens the gallery or a widget; true when a download ran. */
    private static boolean openGallery() throws Exception {
        WnwSettings settings = WnwSettings.getInstance();
        // The lock is taken before the check. A loader needs the same lock to notify, so the
        // notify cannot arrive before wait releases it.
        synchronized (settings.lock) {
            if (settings.checkCsdConfigPresence()) {
                long start = System.currentTimeMillis();
                settings.lock.wait(10000);
                // Waking before the 10 s timeout shows that a notify came rather than the timeout.
                assertTrue("the loaders notify the settings lock", System.currentTimeMillis() - start < 10000);
                return true;
            }
        }
        return false;
    }

    private static void setConnectionWarning(String warning) throws Exception {
        File csd = new File(catalogue, "csd.json");
        JsonObject settings = new JsonObject(new String(Files.readAllBytes(csd.toPath()), StandardCharsets.UTF_8));
        // Edits the catalogue copy this class's server was built on, so the next download carries
        // the new warning.
        Files.write(csd.toPath(), settings.put("connection-warning", warning).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void openingTheGalleryDownloadsTheConfigurationAndReusesIt() throws Exception {
        assertTrue(openGallery());

        FileHelper files = FileHelper.getInstance();
        JsonObject config = files.loadJson("csdconfig.json");
        JsonObject document = files.loadJson("configuration.json");
        // The config's CSD-LAST-MODIFIED must have been set within the last minute by this
        // download.
        assertTrue(System.currentTimeMillis() - config.getLong("CSD-LAST-MODIFIED") < 60000);
        assertEquals(server.base() + "/catalogue", document.getString("catalogue-server.url"));
        WnwSettings settings = WnwSettings.getInstance();
        assertEquals(server.base() + "/catalogue", settings.galleryServer);
        assertFalse(settings.forceSuspended);
        // the CSD says "never": no data-cost prompt for the catalogue
        assertEquals(0, settings.warnOnConnect);
        assertFalse(WnwApp.getInstance2().checkDataCost(settings.galleryServer));

        // the next open reuses both files
        long saved = document.getLong("CSD-LAST-MODIFIED");
        assertFalse(openGallery());
        assertEquals(saved, files.loadJson("configuration.json").getLong("CSD-LAST-MODIFIED"));

        // past the document's polling interval (client-settings-document-update-params) it is fetched again
        files.saveBytes("configuration.json", document.put("CSD-LAST-MODIFIED", saved - 86401000L).toBytes());
        assertTrue(openGallery());
        assertTrue(files.loadJson("configuration.json").getLong("CSD-LAST-MODIFIED") >= saved);
    }

    @Test
    public void refusedDataCostPromptRefusesTheConnection() throws Exception {
        setConnectionWarning("hourly");
        try {
            // With "hourly" the downloaded settings set warnOnConnect to 4. The finally block
            // restores "never" so other tests download no prompt.
            assertTrue(openGallery());
        } finally {
            setConnectionWarning("never");
        }
        WnwSettings settings = WnwSettings.getInstance();
        assertEquals(4, settings.warnOnConnect);
        // A zero warning time makes the prompt due on the next connection.
        settings.nextWarnTime = 0;

        final Object[] outcome = new Object[1];
        // getWNWConnection blocks until the prompt is answered, so it runs on its own thread while
        // this thread answers.
        Thread connect = new Thread() {
            public void run() {
                try {
                    outcome[0] = WnwApp.getInstance2().getWNWConnection(WnwSettings.getInstance().galleryServer + "/categories");
                } catch (Exception e) {
                    outcome[0] = e;
                }
            }
        };
        connect.start();
        // Polls up to 100 times at 50 ms until the prompt is either queued or already showing.
        for (int i = 0; i < 100 && !AlertWidget.getInstance().hasPending() && !AlertWidget.getInstance().isShowing(); i++) {
            Thread.sleep(50);
        }
        AppServicesTest.answer(400, AppServicesTest.RIGHT_SOFT); // "No"
        connect.join(5000);

        // Refusing throws ScriptStopException and turns off both connection flags; closeAlerts
        // turns them back on.
        assertTrue("the connection is refused", outcome[0] instanceof ScriptStopException);
        assertFalse(WnwApp.connectionAllowed);
        assertFalse(settings.connectNotRoam);
    }

    @Test
    public void withTheServerDownTheGalleryErrorIsShownAndNobodyWaits() throws Exception {
        FileHelper files = FileHelper.getInstance();
        files.saveBytes("csdconfig.json", files.loadJson("csdconfig.json")
                .put("CSD-CONFIG-LOCATION", "http://127.0.0.1:1/csd/csdconfig.json").toBytes());

        // Even on failure the loaders notify the lock, so openGallery returns within the timeout.
        assertTrue(openGallery());

        assertTrue(WnwSettings.getInstance().forceSuspended);
        AppServicesTest.frame();
        // The failure suspends the app and queues alert 1000, which appears on the next frame. No
        // document is saved.
        assertEquals(1000, AlertWidget.getInstance().alertId);
        assertFalse(files.fileExists("configuration.json"));
    }
}
