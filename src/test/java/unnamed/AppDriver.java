package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import WNW4.WnwApp;
import WNW4.WnwSettings;

/**
 * Drives the running app (WnwApp.getInstance2()) as the emulator and a user do: frames painted off-screen, keys,
 * waits; and the phone's memory card with pre-install folders. For use after {@link MidpTestSupport#init()}.
 */
public final class AppDriver {

    /**
     * One image is shared by every frame. It is created and painted only under the AppDriver class
     * lock.
     */
    private static Image image;

    private AppDriver() {
    }

    /** The off-screen image (240x320) the app's frames are painted into. */
    public static synchronized Image frameImage() {
        // A static synchronized method locks AppDriver.class, the same lock paint takes, so
        // creating and painting never overlap.
        if (image == null) {
            image = Image.createImage(240, 320);
        }
        return image;
    }

    /** Paints the app once, as the emulator's repaint does. */
    public static void paint() {
        // Frames come from the test thread and from inBackground jobs; this lock lets only one of
        // them paint into the shared image at a time.
        synchronized (AppDriver.class) {
            WnwApp.getInstance2().paint(frameImage().getGraphics());
        }
    }

    /** One frame of the app; the user says yes (FIRE) to a data-cost question. */
    public static void frame() throws Exception {
        paint();
        AlertWidget alert = AlertWidget.getInstance();
        if (alert.isShowing() && alert.kind == 7) {
            key(-5);
        }
    }

    /** Frames of the app, 20 ms apart (time for the app's threads: loads, installs, the gallery). */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
            Thread.sleep(20);
        }
    }

    /** A key pressed and released: -1..-4 arrows up/down/left/right, -5 FIRE, -6/-7 left/right soft key. */
    public static void key(int code) throws Exception {
        ((GameScreen) WnwApp.getInstance2()).keyPressed(code);
        paint();
        ((GameScreen) WnwApp.getInstance2()).keyReleased(code);
        paint();
    }

    /** Frames (up to 1000, 20 s and more) until it is done; says what did not happen and which alert is shown. */
    public static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        // 1000 frames of at least 20 ms each gives 20 s plus paint time.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            frames(1);
        }
        AlertWidget alert = AlertWidget.getInstance();
        // done is called once more so the assertion reflects the state after the last frame. The
        // message names the alert id when an alert is showing.
        assertTrue(what + (alert.isShowing() ? " (alert " + alert.alertId + " shown)" : ""), done.call());
    }

    /** Runs the job in a thread of its own while the app's frames go on. */
    public static void inBackground(Runnable job) throws Exception {
        Thread t = new Thread(job);
        t.start();
        // 6000 frames of 20 ms or more allows at least 120 s before the assertion that the job has
        // ended.
        for (int i = 0; i < 6000 && t.isAlive(); i++) {
            frames(1);
        }
        assertFalse(t.isAlive());
    }

    /** Closes the alert on screen and those queued behind it. */
    public static void dismissAlerts() {
        AlertWidget alert = AlertWidget.getInstance();
        // Each pass closes the current alert and moves the next queued one up, until none is
        // showing or pending.
        while (alert.isShowing() || alert.hasPending()) {
            alert.closeAfterDelay();
            alert.showNextAlert();
        }
    }

    /** Deletes the file or the folder with all it holds. */
    public static void deleteTree(File f) {
        // listFiles returns null for a plain file, and then only f itself is deleted. Children go
        // first because a directory must be empty before File.delete can remove it.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    /** The memory card's WNW4 folder, emptied; its csdconfig.json points at the server when a base URL is given. */
    public static File newCard(String base) throws Exception {
        File wnw = new File(MidpTestSupport.fileRoot, "c:/WNW4");
        deleteTree(wnw);
        wnw.mkdirs();
        // With a null base no csdconfig.json is written, and the caller places its own.
        if (base != null) {
            write(new File(wnw, "csdconfig.json"), "{\"CSD-CONFIG-LOCATION\": \"" + base
                    + "/csd/csdconfig.json\", \"CSD-LAST-MODIFIED\": 0, \"CSD-HOST\": \"" + base
                    + "\", \"CSD-CONFIG-API\": \"/csd/$PORTAL-ID$/configuration.json?ua=\"}");
        }
        return wnw;
    }

    /** A pre-install folder as the memory card holds it: widdef.json from widget.json, icon, the served package. */
    public static void preInstallFolder(File folder, String id, File catalogue, String base) throws Exception {
        folder.mkdirs();
        JsonObject def = new JsonObject(Files.readString(new File(catalogue, id + "/widget.json").toPath()));
        JsonObject ext = def.getObject("staticextensions");
        WidgetInfo info = new WidgetInfo();
        info.widgetDefinitionId = id;
        info.title = def.getString("title");
        info.noFeed = ext.getBoolean("nofeed");
        info.usePush = ext.getBoolean("usepush");
        info.hasSoftAlerts = ext.getBoolean("hassoftalerts");
        info.deletable = ext.getBoolean("deletable");
        info.widgetCost = ext.getInt("widgetcost", 0);
        info.iconUrl = "icon.png";
        info.category = def.getArray("categories").getString(0);
        Files.copy(new File(catalogue, id + "/icon.png").toPath(), new File(folder, "icon.png").toPath());
        write(new File(folder, "widdef.json"), info.toJson().toString());
        // The package URL has the form base/download/widgets/<id>-<version>.wnw.
        HttpConnection c = (HttpConnection) Connector.open(base + "/download/widgets/" + id + "-"
                + def.getString("version") + ".wnw");
        assertEquals(200, c.getResponseCode());
        // The whole package is read into one array sized by the response length.
        byte[] bytes = new byte[(int) c.getLength()];
        DataInputStream in = c.openDataInputStream();
        in.readFully(bytes);
        c.close();
        Files.write(new File(folder, id + ".wnw").toPath(), bytes);
    }

    /** As the gallery's first opening: loads the configuration, then installs the card's pre-install folders. */
    public static void preInstall() throws Exception {
        inBackground(() -> {
            try {
                // The lock is held from the check through the wait, so a notify sent under this
                // lock cannot fall between them. The wait is capped at 20 s.
                synchronized (WnwSettings.getInstance().lock) {
                    if (WnwSettings.getInstance().checkCsdConfigPresence()) {
                        WnwSettings.getInstance().lock.wait(20000);
                    }
                }
                Object lock = new Object();
                // The lock is taken before the thread starts, so its notify cannot come before
                // wait. The wait is capped at 60 s.
                synchronized (lock) {
                    new PreInstallThread(WidgetInfoHelper.getInstance(), lock).start();
                    lock.wait(60000);
                }
            } catch (InterruptedException e) {
            }
        });
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The home-screen slot of the installed widget with that definition id, -1 if none. */
    public static int slotOf(String widdefId) {
        WidgetInfoHelper helper = WidgetInfoHelper.getInstance();
        // The loop starts at slot 1, because slot 0 is the gallery tile and holds no installed
        // widget.
        for (int i = 1; i < helper.size; i++) {
            if (widdefId.equals(((WidgetInfo) helper.items[i]).widgetDefinitionId)) {
                return i;
            }
        }
        return -1;
    }
}
