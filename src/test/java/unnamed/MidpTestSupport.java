/*
 * Sets up MicroEmulator once per JVM so MIDP classes work in JUnit with no display. It reads the
 * MIDlet's properties from WNW4.jad, keeps record stores in memory, records platformRequest URLs
 * instead of opening them, and maps FileConnection roots to a folder under the user's home. init
 * may be called by each test class: only the first call builds the emulator, and every call
 * empties the stores and the recorded URLs.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's off-screen set-up for JUnit: Image, Font, Graphics, Canvas, RecordStore and FileConnection
 * work with no display. The MIDlet's application properties come from {@link #appProperties}
 * (WNW4.jad's values at first); platformRequest URLs are kept in {@link #platformRequests}.
 */
public final class MidpTestSupport {

    /**
     * Read by getAppProperty; a key that is absent gives null.
     */
    public static final Map<String, String> appProperties = new HashMap<>();
    /**
     * A Vector because platform requests can arrive from the app's own threads while a test reads
     * the list.
     */
    public static final Vector<String> platformRequests = new Vector<>();
    public static File fileRoot;
    private static MemoryRecordStoreManager rms;
    private static boolean done;

    private MidpTestSupport() {
    }

    /** Sets the emulator up once; each call empties the record stores. */
    public static synchronized void init() throws Exception {
        // Guarded by done inside a synchronized method, so concurrent or repeated calls build the
        // device only once.
        if (!done) {
            done = true;
            loadJad();
            final EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent() {
                    public void repaintRequest(int x, int y, int width, int height) {
                        // Repaint requests take the lock on AppDriver.class, so they run one at a
                        // time with any code that holds the same lock.
                        synchronized (AppDriver.class) { super.repaintRequest(x, y, width, height); }
                    }
                };
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
                // Recording the URL and returning false means a request is never handled by the
                // platform.
                public boolean platformRequest(String url) { platformRequests.add(url); return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, MidpTestSupport.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            rms = new MemoryRecordStoreManager();
            MicroEmulator emulator = new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return rms; }
                public Launcher getLauncher() { return null; }
                // Application properties come only from appProperties, filled from the JAD.
                public String getAppProperty(String key) { return appProperties.get(key); }
                public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
                public void notifyDestroyed(MIDletContext c) { }
                public void destroyMIDletContext(MIDletContext c) { }
                // Every permission check returns 1 without asking.
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { platformRequests.add(url); return false; }
            };
            // The record store manager is bound to this emulator before the emulator is installed
            // through MIDletBridge.
            rms.init(emulator);
            MIDletBridge.setMicroEmulator(emulator);
            // An empty MIDlet is set as current, so a MIDlet context exists before any test starts
            // the app's own MIDlet.
            MIDletBridge.setCurrentMIDlet(new MIDlet() {
                protected void startApp() { }
                protected void pauseApp() { }
                protected void destroyApp(boolean unconditional) { }
            });
            // The file system root is user.home/fs. Creating c: inside it gives FileConnection
            // that root before anything is written there.
            fileRoot = new File(System.getProperty("user.home"), "fs");
            new File(fileRoot, "c:").mkdirs();
            Map<String, String> fs = new HashMap<>();
            fs.put("fsRoot", fileRoot.getAbsolutePath());
            new FileSystem().registerImplementation(fs);
        }
        // Runs on every call, so each test class starts with empty record stores.
        rms.deleteStores();
        platformRequests.clear();
    }

    /** The phone on T-Mobile Germany's network at home, as a test's own set-up. */
    public static void useTMobileNetwork() {
        System.setProperty("com.sonyericsson.net.mcc", "262");
        System.setProperty("com.sonyericsson.net.mnc", "01");
        System.setProperty("com.sonyericsson.net.cmcc", "262");
        System.setProperty("com.sonyericsson.net.cmnc", "01");
        System.setProperty("com.sonyericsson.net.status", "home");
    }

    /** A copy of the stand-in server's catalogue in a new temporary folder, so that a test can change it. */
    public static File copyCatalogue() throws java.io.IOException {
        java.nio.file.Path from = new File("stubs/server/catalogue").toPath();
        File catalogue = java.nio.file.Files.createTempDirectory("catalogue").toFile();
        // Files.walk lists each folder before its contents, so each folder is created before files
        // are copied into it. REPLACE_EXISTING keeps copies onto existing paths from failing.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Files.copy(p, catalogue.toPath().resolve(from.relativize(p).toString()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return catalogue;
    }

    private static void loadJad() throws Exception {
        File jad = new File("WNW4.jad");
        // Without a JAD the properties stay empty, and every getAppProperty returns null.
        if (!jad.exists()) {
            return;
        }
        for (String line : java.nio.file.Files.readAllLines(jad.toPath())) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                appProperties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }
}
