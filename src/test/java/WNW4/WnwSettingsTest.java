/*
 * Checks that WnwSettings round-trips through the record store, and that the settings window saves
 * or discards changes. setUp runs once before all tests and gives the app singleton a midlet and a
 * MIDlet-Version property. The window tests take a running app from AppServicesTest.started and
 * act on named items, alerts and soft keys. They then compare app.game and the stored or in-memory
 * settings. The last test uses weak references and repeated garbage collection to check what stays
 * reachable after a window is left.
 */
package WNW4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ButtonGroupItem;
import unnamed.Container;
import unnamed.MidpTestSupport;
import unnamed.SettingsWindow;

/**
 * The settings are written to record 1 of the WNWSETTINGS record store and read back from it at start
 * (WnwApp.start2 → loadSettings("WNWSETTINGS")).
 */
public class WnwSettingsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        MidpTestSupport.init();
        // The round-trip test expects loadSettings to set version to this property, so it must be
        // in place before any load.
        MidpTestSupport.appProperties.put("MIDlet-Version", "4.0.1");
        // The app singleton gets a midlet without one being started; its lifecycle methods do
        // nothing.
        WnwApp.getInstance2().midlet = new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        };
    }

    @Test
    public void settingsSurviveTheRecordStore() {
        WnwSettings saved = new WnwSettings();
        // Where the fresh test shows a default (connectNotRoam true, connectRoaming false,
        // warnOnConnect 5), the value set here differs from it, so a field that is not stored
        // would fail its assertion below.
        saved.proxyHost = "49305419896";
        saved.connectNotRoam = false;
        saved.connectRoaming = true;
        saved.roaming = true;
        saved.warnOnConnect = 3;
        saved.launchCount = 1;
        saved.forceSuspended = true;
        saved.lastUpgradeCheck = 1234567890123L;
        saved.lastActiveUserTime = 42L;
        saved.galleryServer = "http://127.0.0.1:8080/catalogue/";
        saved.notificationServer = "http://127.0.0.1:8080/notification/";
        // Both saveSettings and loadSettings are expected to return 0 here; reading back through a
        // new instance means the values can only come from the record.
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
        assertEquals(42L, loaded.lastActiveUserTime);
        assertEquals("http://127.0.0.1:8080/catalogue/", loaded.galleryServer);
        assertEquals("http://127.0.0.1:8080/notification/", loaded.notificationServer);
        assertEquals("4.0.1", loaded.version);
    }

    @Test
    public void freshSettingsAllowHomeButNotRoamingConnections() {
        WnwSettings fresh = new WnwSettings();
        // This store name is not written in this class, so loadSettings still returns 0 and the
        // instance keeps its defaults: home connections on, roaming off, warning level 5.
        assertEquals(0, fresh.loadSettings("WNWSETTINGS-NONE"));

        assertTrue(fresh.connectNotRoam);
        assertFalse(fresh.connectRoaming);
        assertEquals(5, fresh.warnOnConnect);
    }

    /** Home menu "general settings": roaming Active (asks first, alert 300), warning "Every 30 minutes", Save. */
    @Test
    public void settingsWindowSavesTheChosenSettings() throws Exception {
        WnwApp app = AppServicesTest.started();
        // The singleton starts at roaming false and warning 5, so the assertions can only pass
        // through the window's changes: false to true, and 5 to 3.
        WnwSettings.getInstance().connectRoaming = false;
        WnwSettings.getInstance().warnOnConnect = 5;
        Container home = app.game;
        // Constructing the window makes it app.game, as the next line asserts; it spans from below
        // the top bar to the home container's right and bottom edges.
        SettingsWindow window = new SettingsWindow(0, WnwApp.topBarHeight, (int) home.getRight(), (int) home.getBottom());
        assertSame(window, app.game);

        // Opening the roaming group and choosing CRA raises alert 300; FIRE accepts it.
        window.onItemEvent(-1, window.findByName("CRButton"), null);
        ButtonGroupItem active = (ButtonGroupItem) window.findByName("CRA");
        active.onItemEvent(-1, active, null);
        AppServicesTest.answer(300, AppServicesTest.FIRE);
        // Choosing WOC3 is expected to store warnOnConnect as 3.
        window.onItemEvent(-1, window.findByName("WOCButton"), null);
        ButtonGroupItem every30 = (ButtonGroupItem) window.findByName("WOC3");
        every30.onItemEvent(-1, every30, null);
        // The left soft key saves: the window closes back to home, and a new instance reads the
        // record to confirm what was written.
        window.setKeyState(AppServicesTest.LEFT_SOFT, 0, false);

        assertSame(home, app.game);
        WnwSettings stored = new WnwSettings();
        stored.loadSettings("WNWSETTINGS");
        assertTrue(stored.connectRoaming);
        assertEquals(3, stored.warnOnConnect);
    }

    @Test
    public void declinedRoamingAndCancelKeepTheSavedSettings() throws Exception {
        WnwApp app = AppServicesTest.started();
        // Home is on and roaming off to start; the steps below try to change both, then leave with
        // Back.
        WnwSettings.getInstance().connectNotRoam = true;
        WnwSettings.getInstance().connectRoaming = false;
        // as after the first CSD download: saved while suspended, running unsuspended
        WnwSettings.getInstance().forceSuspended = true;
        // The record holds forceSuspended true while memory holds false; the final assertion
        // expects false, so leaving with Back must not bring the saved true back.
        WnwSettings.getInstance().saveSettings();
        WnwSettings.getInstance().forceSuspended = false;
        Container home = app.game;
        SettingsWindow window = new SettingsWindow(0, WnwApp.topBarHeight, (int) home.getRight(), (int) home.getBottom());

        window.onItemEvent(-1, window.findByName("CRButton"), null);
        ButtonGroupItem roamingActive = (ButtonGroupItem) window.findByName("CRA");
        roamingActive.onItemEvent(-1, roamingActive, null);
        // The right soft key on alert 300 declines, so roaming is still false at once.
        AppServicesTest.answer(300, AppServicesTest.RIGHT_SOFT);
        assertFalse(WnwSettings.getInstance().connectRoaming);
        window.onItemEvent(-1, window.findByName("CNRButton"), null);
        ButtonGroupItem homeInactive = (ButtonGroupItem) window.findByName("CNRI");
        // Turning home connections off needs no alert and shows in memory immediately.
        homeInactive.onItemEvent(-1, homeInactive, null);
        assertFalse(WnwSettings.getInstance().connectNotRoam);
        // The right soft key is Back: home connections return to true, the value they had before
        // the window.
        window.setKeyState(AppServicesTest.RIGHT_SOFT, 0, false);

        assertSame(home, app.game);
        assertTrue(WnwSettings.getInstance().connectNotRoam);
        assertFalse(WnwSettings.getInstance().connectRoaming);
        assertFalse(WnwSettings.getInstance().forceSuspended);
    }

    /** A settings window left by Save or Back is let go: the alerts no longer hold it. */
    @Test
    public void leftSettingsWindowsAreLetGo() throws Exception {
        WnwApp app = AppServicesTest.started();
        Container home = app.game;
        WeakReference<SettingsWindow> saved = leave(home, AppServicesTest.LEFT_SOFT);
        WeakReference<SettingsWindow> back = leave(home, AppServicesTest.RIGHT_SOFT);
        // Up to 50 collections, 20 ms apart; a weak reference clears only once nothing reachable
        // still holds the window.
        for (int i = 0; i < 50 && (saved.get() != null || back.get() != null); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(saved.get());
        assertNull(back.get());
    }

    /**
     * Opens a window, leaves it with the given soft key and checks that home is back. Only a weak
     * reference is returned, so this frame keeps no strong hold on the window.
     */
    private static WeakReference<SettingsWindow> leave(Container home, int key) {
        SettingsWindow window = new SettingsWindow(0, WnwApp.topBarHeight, (int) home.getRight(), (int) home.getBottom());
        window.setKeyState(key, 0, false);
        assertSame(home, WnwApp.getInstance2().game);
        return new WeakReference<>(window);
    }
}
