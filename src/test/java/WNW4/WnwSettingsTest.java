package WNW4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MidpTestSupport;

/**
 * The settings are written to record 1 of the WNWSETTINGS record store and read back from it at start
 * (WnwApp.start2 → loadSettings("WNWSETTINGS")).
 */
public class WnwSettingsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.appProperties.put("MIDlet-Version", "4.0.1");
        WnwApp.getInstance2().midlet = new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        };
    }

    @Test
    public void settingsSurviveTheRecordStore() {
        WnwSettings saved = new WnwSettings();
        saved.proxyHost = "49305419896";
        saved.connectNotRoam = false;
        saved.connectRoaming = true;
        saved.roaming = true;
        saved.warnOnConnect = 3;
        saved.launchCount = 1;
        saved.forceSuspended = true;
        saved.lastUpgradeCheck = 1234567890123L;
        saved.pendingNotificationTime = 42L;
        saved.galleryServer = "http://127.0.0.1:8080/catalogue/";
        saved.notificationServer = "http://127.0.0.1:8080/notification/";
        assertEquals(0, saved.saveSettings());

        WnwSettings loaded = new WnwSettings();
        assertEquals(0, loaded.loadSettings("WNWSETTINGS"));

        assertEquals("49305419896", loaded.proxyHost);
        assertFalse(loaded.connectNotRoam);
        assertTrue(loaded.connectRoaming);
        assertTrue(loaded.roaming);
        assertEquals(3, loaded.warnOnConnect);
        assertEquals(1, loaded.launchCount);
        assertTrue(loaded.forceSuspended);
        assertEquals(1234567890123L, loaded.lastUpgradeCheck);
        assertEquals(42L, loaded.pendingNotificationTime);
        assertEquals("http://127.0.0.1:8080/catalogue/", loaded.galleryServer);
        assertEquals("http://127.0.0.1:8080/notification/", loaded.notificationServer);
        assertEquals("4.0.1", loaded.version);
    }

    @Test
    public void freshSettingsAllowHomeButNotRoamingConnections() {
        WnwSettings fresh = new WnwSettings();
        assertEquals(0, fresh.loadSettings("WNWSETTINGS-NONE"));

        assertTrue(fresh.connectNotRoam);
        assertFalse(fresh.connectRoaming);
        assertEquals(5, fresh.warnOnConnect);
    }
}
