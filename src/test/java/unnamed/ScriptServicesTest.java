/*
 * Runs short widget scripts through the Interpreter against a local WnwServer that is started once
 * for the class. It checks what the jwareFactory and jwareApp objects give a script for HTTP,
 * cookies, files, images, media, location and content handlers. Before any test, start puts the
 * emulator on the TMO network, links the app to the running MIDlet and creates c:/WNW4 under the
 * emulated file root; stop shuts the server down after all tests. Each test passes script text to
 * run, which wraps it as a widget function and returns its return value. The assertions then
 * compare the strings the scripts join with &.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import WNW4.ServiceFactory;
import WNW4.WnwApp;
import wnwserver.WnwServer;

/**
 * The script services a widget reaches through jwareFactory and jwareApp, each family run as a widget's script:
 * HTTP and cookies, files and images, media, location, content handlers.
 */
public class ScriptServicesTest {

    /**
     * Shared by all tests of the class; its base URL is handed to every script as the variable
     * base.
     */
    private static WnwServer server;
    /**
     * JUnit makes a new test object for each test, so each test gets its own interpreter and a
     * scope bound to it.
     */
    private final Interpreter interpreter = new Interpreter();
    private final ScriptContext scope = new ScriptContext(interpreter);

    @BeforeClass
    public static void start() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.useTMobileNetwork();
        // the app as the MIDlet started it (its properties name the user agent)
        if (WnwApp.getInstance2().midlet == null) {
            WnwApp.getInstance2().midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        // The server is given the stubs/server/catalogue directory; paths such as /echo and
        // /files/... in the scripts are built from its base().
        server = new WnwServer(0, new File("stubs/server/catalogue")).start();
        new File(MidpTestSupport.fileRoot, "c:/WNW4").mkdirs();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Runs code as a widget function, with the app's script objects as a widget sees them. */
    private Object run(String code) throws Exception {
        // The three script names are set again on every call, before the script is loaded, so each
        // script sees the same app objects and server URL.
        interpreter.setVariable("jwareFactory", ServiceFactory.getInstance());
        interpreter.setVariable("jwareApp", WnwApp.getInstance2());
        interpreter.setVariable("base", server.base());
        Record record = new Record();
        // The code goes into a CDATA section of a widget with one function named f, so quotes and
        // < in the script need no XML escaping.
        record.load(new XmlParser(new Resource("<widget><function name=\"f\"><![CDATA[\n" + code + "\n]]></function></widget>")));
        // Runs f with no arguments in this test's scope and returns whatever value the script's
        // return statement gives.
        return new XmlNode("", record).callMethod("f", null, scope);
    }

    @Test
    public void httpRequestsCarryTheWnwCookies() throws Exception {
        // The script posts a=b with a custom header to /echo, reads the JSON reply and stores the
        // reply's cookies; in the script language & joins values into text.
        String first = (String) run("c = jwareFactory.getNew(\"HttpConnection\");\n"
                + "c.open(base & \"/echo?q=1\");\n"
                + "c.setRequestMethod(\"POST\"); c.setRequestProperty(\"X-Wnw\", \"hi\");\n"
                + "c.openOutputStream(); c.putData(\"a=b\"); c.closeOutputStream();\n"
                + "code = c.getResponseCode(); c.openInputStream();\n"
                + "json = jwareFactory.getNew(\"JSONObject\", arrayToString(c.getData(-1)));\n"
                + "jwareApp.updateWNWCookies(c); echo = c.getHeaderField(\"X-Echo\"); c.close();\n"
                + "return code & \" \" & echo & \" \" & json.getString(\"header\") & \" \" & json.getString(\"body\");");
        // Read in order: 200 is the response code, POST the X-Echo header, hi the echoed X-Wnw
        // value and a=b the posted body.
        assertEquals("200 POST hi a=b", first);
        // the cookie the server set comes back on the next connection, and the store keeps the newest one
        String second = (String) run("d = jwareApp.getWNWConnection(base & \"/echo\");\n"
                + "jwareApp.putWNWCookies(d); d = jwareApp.doWNWConnection(d, \"GET\");\n"
                + "json = jwareFactory.getNew(\"JSONObject\", arrayToString(d.getData(-1)));\n"
                + "jwareApp.updateWNWCookies(d); d.close();\n"
                + "return json.getString(\"cookie\") & \" \" & json.getInt(\"visits\");");
        // The server counted two visits and got back the cookie visits=1 it set on the first
        // request; updateWNWCookies then stores the newer cookie it sends.
        assertEquals("visits=1; 2", second);
        // This script does not call updateWNWCookies, yet it sends visits=2, so the stored cookie
        // is the one kept by the second run.
        assertEquals("visits=2; 3", run("d = jwareApp.getWNWConnection(base & \"/echo\");\n"
                + "jwareApp.putWNWCookies(d); d = jwareApp.doWNWConnection(d, \"GET\");\n"
                + "json = jwareFactory.getNew(\"JSONObject\", arrayToString(d.getData(-1)));\n"
                + "return json.getString(\"cookie\") & \" \" & json.getInt(\"visits\");"));
    }

    /** A connection whose response has these headers (key, value, ...); the cookie header it is given goes to sent. */
    private static HttpConnection response(StringBuffer sent, String... headers) {
        // A dynamic proxy answers only the calls the cookie code makes. setRequestProperty appends
        // its value, not its key, to sent. The int-indexed getHeaderFieldKey and getHeaderField
        // calls read pairs from headers. Every other call returns null.
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(), new Class[] { HttpConnection.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("setRequestProperty")) {
                        sent.append(args[1]);
                    } else if (method.getName().startsWith("getHeaderField") && args[0] instanceof Integer) {
                        // Index n gives headers[2n] for the key and headers[2n+1] for the value:
                        // with "Set-Cookie", "id=7", getHeaderFieldKey(0) is "Set-Cookie" and
                        // getHeaderField(0) is "id=7". An index past the end gives null.
                        int i = 2 * (Integer) args[0] + (method.getName().equals("getHeaderField") ? 1 : 0);
                        return i < headers.length ? headers[i] : null;
                    }
                    return null;
                });
    }

    /**
     * Fails after 20 seconds if cookie handling never returns.
     */
    @Test(timeout = 20000)
    public void setCookieHeadersEachGiveTheirCookie() throws Exception {
        CookieManager jar = new CookieManager();
        StringBuffer sent = new StringBuffer();
        // a header's last cookie has no ';' after it; "id" is part of the name "userid", "ath" of its value
        jar.extractCookies(response(sent, "Set-Cookie", "userid=Heather; Path=/", "Set-Cookie", "id=7"), true);
        // The script-facing updateCookies adds to the same jar, here from a second response.
        jar.callMethod("updateCookies", new Object[] { response(sent, "Set-Cookie", "lang=de") }, scope);
        // With no list of names, applyCookies sends every stored cookie in the order it came, each
        // followed by "; ", as one header value.
        jar.applyCookies(response(sent), null);
        assertEquals("userid=Heather; id=7; lang=de; ", sent.toString());
        sent.setLength(0);
        // The names array leaves cookies out by exact name: "id" drops id=7 but keeps
        // userid=Heather.
        jar.applyCookies(response(sent), new String[] { "id" });
        assertEquals("userid=Heather; lang=de; ", sent.toString());
    }

    @Test
    public void imagesComeAsPngAndGif() throws Exception {
        // Both fetched images must decode to 16x16, so getImage has to read both PNG and GIF.
        assertEquals("16x16 16x16", run("c = jwareFactory.getNew(\"HttpConnection\");\n"
                + "png = c.getImage(base & \"/files/w1021/dot.png\"); gif = c.getImage(base & \"/files/w1021/dot.gif\");\n"
                + "return imageGetWidth(png) & \"x\" & imageGetHeight(png) & \" \" & imageGetWidth(gif) & \"x\" & imageGetHeight(gif);"));
    }

    @Test
    public void filesImagesAndDigests() throws Exception {
        // The script makes a 40x30 image filled with 16711680 (0xFF0000, red) and saves it as JPEG
        // at quality 80. It also saves a small JSON file under c:/WNW4/svc, shrinks the image to
        // 20x15 and hashes "abc". The result joins the existence check, the n read back, the small
        // size, the digest and the width of the reloaded JPEG.
        Object out = run("fh = jwareFactory.getNew(\"FileHelper\");\n"
                + "fh.setPath(\"file:///c:/WNW4/\"); fh.createDir(\"svc\");\n"
                + "img = jwareFactory.getNew(\"Image\", 40, 30); g = jwareFactory.getNew(\"Graphics\", img);\n"
                + "g.setColor(16711680); g.fillRect(0, 0, 40, 30);\n"
                + "fh.saveImage(\"svc/red.jpg\", img, 80);\n"
                + "fh.save(\"svc/note.json\", stringToArray(\"{\\\"n\\\": 5}\"));\n"
                + "iu = jwareFactory.getNew(\"ImageUtil\");\n"
                + "small = iu.resizeImage(img, 20, 15, 0);\n"
                + "px = iu.getPixels(small);\n"
                + "md5 = jwareFactory.getNew(\"MD5\", stringToArray(\"abc\"));\n"
                + "return fh.isExists(\"svc/red.jpg\") & \" \" & fh.loadJSON(\"svc/note.json\").getInt(\"n\")"
                + " & \" \" & imageGetWidth(small) & \"x\" & imageGetHeight(small) & \" \" & md5.asHex()"
                + " & \" \" & imageGetWidth(fh.loadImage(\"svc/red.jpg\"));");
        // 900150983cd24fb0d6963f7d28e17f72 is the MD5 digest of "abc", so asHex must give
        // lowercase hex.
        assertEquals("true 5 20x15 900150983cd24fb0d6963f7d28e17f72 40", out);
        BufferedImage saved = ImageIO.read(new File(MidpTestSupport.fileRoot, "c:/WNW4/svc/red.jpg"));
        assertEquals(40, saved.getWidth());
        // JPEG is lossy, so the centre pixel is checked loosely: red above 200 and green below 60
        // rather than exactly 0xFF0000.
        int rgb = saved.getRGB(20, 15);
        assertTrue(Integer.toHexString(rgb), ((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 60);
    }

    @Test
    public void audioPlaysFromAStream() throws Exception {
        // MicroEmulator plays MIDI and sampled audio; without a sound device only the MIDI player can be made (its
        // volume control takes the level but keeps none)
        File dir = new File(MidpTestSupport.fileRoot, "c:/svc");
        dir.mkdirs();
        // One track at 4 ticks per quarter note: note 69 on channel 0 starts at tick 0 and stops
        // at tick 4.
        javax.sound.midi.Sequence song = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 4);
        javax.sound.midi.Track track = song.createTrack();
        track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_ON, 0, 69, 90), 0));
        track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(javax.sound.midi.ShortMessage.NOTE_OFF, 0, 69, 0), 4));
        javax.sound.midi.MidiSystem.write(song, 0, new File(dir, "beep.mid"));
        // 200 is the MMAPI REALIZED state, which the player reaches after realize. playTone only
        // has to return without error, since nothing checks its effect.
        assertEquals("audio/midi 200 true", run("fh = jwareFactory.getNew(\"FileHelper\");\n"
                + "m = jwareFactory.getNew(\"Manager\");\n"
                + "p = m.createPlayer(fh.getInputStream(\"file:///c:/svc/beep.mid\"), \"audio/midi\");\n"
                + "p.realize();\n"
                + "v = p.getControl(\"VolumeControl\"); v.setLevel(40);\n"
                + "m.playTone(69, 100, 50);\n"
                + "return p.getContentType() & \" \" & p.getState() & \" \" & isObject(v);"));
    }

    @Test
    public void locationFromTheProvider() throws Exception {
        // The location provider reads its fix from this property; the first value comes back as
        // the latitude. The finally block clears the property so later tests do not see it.
        System.setProperty("wnw.location", "52.5163,13.3777,34");
        try {
            // there is one degree of latitude north of here at the same longitude and altitude;
            // lat - lat passes a numeric zero for both accuracy arguments.
            Object out = run("lp = jwareFactory.getNew(\"LocationProvider\", jwareFactory.getNew(\"Critera\"));\n"
                    + "loc = lp.getLocation(10);\n"
                    + "copy = jwareFactory.getNew(\"Location\", loc);\n"
                    + "here = copy.getQualifiedCoordinates();\n"
                    + "lat = here.getLatitude();\n"
                    + "there = jwareFactory.getNew(\"QualifiedCoordinates\", lat + 1, here.getLongitude(), here.getAltitude(), lat - lat, lat - lat);\n"
                    + "return toInt(lat * 10000) & \" \" & toInt(here.distance(there) / 1000) & \" \" & toInt(here.azimuthTo(there))"
                    + " & \" \" & here.convert(lat, 2) & \" \" & loc.isValid();");
            // 525163 is the latitude times 10000, 111 is one degree of latitude in whole
            // kilometres, and 0 is the azimuth due north. convert(lat, 2) gives degrees and
            // decimal minutes: 0.5163 × 60 = 30.978.
            assertEquals("525163 111 0 52:30.978 true", out);
        } finally {
            System.clearProperty("wnw.location");
        }
    }

    @Test
    public void contentIsHandedToThePhone() throws Exception {
        // With no handler registered for it, invoke returns false and passes the URL to the
        // platform, where MidpTestSupport records it in platformRequests; the status must then be
        // 5.
        assertEquals("false 5", run("r = jwareFactory.getNew(\"ChapiRegistry\", \"WNW4.WNW4Midlet\");\n"
                + "inv = jwareFactory.getNew(\"ChapiInvocation\", \"http://127.0.0.1:8080/browser/chapi\");\n"
                + "return r.invoke(inv) & \" \" & inv.getStatus();"));
        assertTrue(MidpTestSupport.platformRequests.contains("http://127.0.0.1:8080/browser/chapi"));
        // once the app registers a handler ID, an invocation for that ID goes to it and not to the phone
        assertEquals("wnw.share false 2", run("r = jwareFactory.getNew(\"ChapiRegistry\", \"WNW4.WNW4Midlet\");\n"
                + "r.register(\"WNW4.WNW4Midlet\", null, null, null, null, \"wnw.share\", null);\n"
                + "inv = jwareFactory.getNew(\"ChapiInvocation\", \"http://127.0.0.1:8080/browser/mine\", null, \"wnw.share\");\n"
                + "return r.getID() & \" \" & r.invoke(inv) & \" \" & inv.getStatus();"));
        // The mine URL must not reach platformRequests; the handler registered as wnw.share took
        // the invocation and left it at status 2.
        assertTrue(!MidpTestSupport.platformRequests.contains("http://127.0.0.1:8080/browser/mine"));
    }

    @Test
    public void cameraSnapshotAndRecording() throws Exception {
        // The script takes a 320x240 camera snapshot, saves it as PNG and then as JPEG at quality
        // 85, and places the video display at 4,20. It then records audio to rec.wav while a loop
        // busy-waits 600 ms by the clock. It expects the closed recorder in state 0 and the
        // recording typed audio/x-wav.
        assertEquals("320x240 320x240 4,20 true 0 audio/x-wav", run("fh = jwareFactory.getNew(\"FileHelper\");\n"
                + "fh.setPath(\"file:///c:/\"); fh.createDir(\"cam\");\n"
                + "m = jwareFactory.getNew(\"Manager\");\n"
                + "p = m.createPlayer(\"capture://video\"); p.realize();\n"
                + "vc = p.getControl(\"VideoControl\"); vc.initDisplayMode(1, null);\n"
                + "vc.setDisplayLocation(4, 20); vc.setVisible(true); p.start();\n"
                + "fh.save(\"cam/shot.png\", vc.getSnapshot(\"encoding=png\"));\n"
                + "img = fh.loadImage(\"cam/shot.png\"); fh.saveImage(\"cam/shot.jpg\", img, 85);\n"
                + "p.close();\n"
                + "a = m.createPlayer(\"capture://audio\"); a.realize(); rc = a.getControl(\"RecordControl\");\n"
                + "rc.setRecordLocation(\"file:///c:/cam/rec.wav\"); rc.startRecord(); a.start();\n"
                + "t = currentTimeMillis(); while (currentTimeMillis() - t lt 600) { n = 0; }\n"
                + "rc.stopRecord(); rc.commit(); a.close();\n"
                + "return imageGetWidth(img) & \"x\" & imageGetHeight(img) & \" \" & vc.getSourceWidth() & \"x\" & vc.getSourceHeight()"
                + " & \" \" & vc.getDisplayX() & \",\" & vc.getDisplayY() & \" \" & isObject(rc) & \" \" & a.getState() & \" \" & rc.getContentType();"));
        File dir = new File(MidpTestSupport.fileRoot, "c:/cam");
        BufferedImage jpeg = ImageIO.read(new File(dir, "shot.jpg"));
        assertEquals(320, jpeg.getWidth());
        assertEquals(240, jpeg.getHeight());
        javax.sound.sampled.AudioInputStream wav = javax.sound.sampled.AudioSystem.getAudioInputStream(new File(dir, "rec.wav"));
        // Dividing the frame count by 8000 frames a second gives milliseconds, so 4800 frames is
        // 600 ms. The recording must last at least the 600 ms busy wait and less than 2000 ms.
        long ms = wav.getFrameLength() * 1000 / 8000;
        wav.close();
        assertTrue(ms + " ms", ms >= 600 && ms < 2000);
    }
}
