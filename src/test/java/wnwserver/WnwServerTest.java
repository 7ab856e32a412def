package wnwserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FileHelper;
import unnamed.HttpConnector;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.MidpTestSupport;
import unnamed.TextUtil;

/** The stand-in server's answers to the requests the client's jobs rest on, through the client's own HTTP and file classes. */
public class WnwServerTest {

    private static File catalogue;
    private static WnwServer server;

    @BeforeClass
    public static void start() throws Exception {
        MidpTestSupport.init();
        FileHelper.getInstance().openFolder("WNW4", 1);
        // a copy of the catalogue, so that a test can change a feed
        catalogue = MidpTestSupport.copyCatalogue();
        server = new WnwServer(0, catalogue).start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** One request as the client makes it (MIDP HttpConnection); returns {code, body, connection}. */
    private static Object[] request(String method, String url, String body, String... headers) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(url.startsWith("http") ? url : server.base() + url);
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            DataOutputStream out = c.openDataOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        byte[] bytes = new byte[0];
        if (code < 300) {
            DataInputStream in = c.openDataInputStream();
            bytes = c.getLength() < 0 ? in.readAllBytes() : new byte[(int) c.getLength()];
            in.readFully(bytes);
        }
        return new Object[] { code, bytes, c };
    }

    private static JsonObject json(Object[] response) {
        assertEquals(200, response[0]);
        return new JsonObject(TextUtil.decode(new String((byte[]) response[1], StandardCharsets.UTF_8)));
    }

    @Test
    public void csdConfigAndDocumentNameTheServersOwnAddress() throws Exception {
        JsonObject config = json(request("GET", "/csd/csdconfig.json", null));
        assertEquals(server.base(), config.getString("CSD-HOST"));
        assertEquals(server.base() + "/csd/csdconfig.json", config.getString("CSD-CONFIG-LOCATION"));
        assertEquals(304, request("GET", "/csd/csdconfig.json", null,
                "If-Modified-Since", HttpConnector.formatHttpDate(System.currentTimeMillis() + 2000))[0]);

        String api = config.getString("CSD-CONFIG-API").replace("$PORTAL-ID$", "tmode");
        JsonObject doc = json(request("GET", api + TextUtil.encode("MicroEmulator TMobileWNWMM/4.0"), null));
        assertEquals(server.base() + "/catalogue", doc.getString("catalogue-server.url"));
        assertEquals(Boolean.TRUE, doc.get("notification-platform.charged"));
        assertEquals("never", doc.getString("default-connectivity-settings.connection-warning"));
        assertEquals("86400", doc.getString("client-settings-document-update-params.polling-interval"));
        assertEquals(Integer.valueOf(86400), doc.get("active-user-counting.counting-period"));
        assertEquals("/WNW4.jad", doc.getString("WNW4-client-url"));
        assertTrue(doc.getString("api-definitions.getsubcategory").contains("$CATAGORY$"));
        assertEquals(404, request("GET", "/csd/nowhere/configuration.json?ua=x", null)[0]);
        // the widget proxy's redirect goes where open-browser-on-redirect sends the client to the browser
        Object[] offer = request("GET", doc.getString("widget-proxy.url") + "/offer", null);
        assertEquals(302, offer[0]);
        assertTrue(((HttpConnection) offer[2]).getHeaderField("location")
                .contains(doc.getArray("open-browser-on-redirect").getObject(0).getString("url-pattern")));
    }

    @Test
    public void categoriesCarryAnEtagAndAnswer304ToIt() throws Exception {
        Object[] first = request("GET", "/catalogue/categories", null);
        JsonArray categories = json(first).getArray("subcategories");
        assertEquals("NEWS", categories.getObject(0).getString("categoryid"));
        assertEquals(3, categories.size()); // NEWS, FUN, TOOLS; HOTWIDGET is served but not listed
        String etag = ((HttpConnection) first[2]).getHeaderField("etag");
        assertEquals(304, request("GET", "/catalogue/categories", null, "If-None-Match", etag)[0]);

        JsonObject hot = json(request("GET", "/catalogue/categories/HOTWIDGET?max-depth=1", null));
        JsonObject headlines = hot.getArray("widgetDefinitions").getObject(0);
        assertEquals("w1001", headlines.getString("widgetdefinitionid"));
        String icon = null;
        JsonArray ext = headlines.getArray("staticextensions");
        for (int i = 0; i < ext.size(); i++) {
            if (ext.getObject(i).getString("name").equals("icon")) {
                icon = ext.getObject(i).getString("value");
            }
        }
        assertEquals(server.base() + "/catalogue/icons/w1001.png", icon);
        assertArrayEquals(Files.readAllBytes(new File(catalogue, "w1001/icon.png").toPath()), (byte[]) request("GET", icon, null)[1]);
        assertEquals(404, request("GET", "/catalogue/categories/NOSUCH", null)[0]);
    }

    @Test
    public void aWidgetRecordsPackageUnpacksThroughTheClient() throws Exception {
        JsonObject record = json(request("POST", "/catalogue/widgetrecords", "widget-definition-id=w1003"));
        String tmoId = record.getString("widgetdescriptor.widgetid");
        Integer.parseInt(tmoId); // numeric, as the client's folder scan expects
        assertEquals("2.0", record.getString("widgetdescriptor.version"));
        Object[] pack = request("GET", record.getString("widgetdescriptor.downloadurl"), null);
        assertEquals(((byte[]) pack[1]).length, ((HttpConnection) pack[2]).getLength());

        FileHelper files = FileHelper.getInstance();
        files.createDirectory(tmoId);
        files.saveBytes(tmoId + "/" + tmoId + ".wnw", (byte[]) pack[1]);
        files.unpackArchive(tmoId + "/" + tmoId + ".wnw", tmoId);
        for (String name : new String[] { "assets.json", "rates.xml", "icon.png", "spin.png" }) {
            assertArrayEquals(name, Files.readAllBytes(new File(catalogue, "w1003/" + name).toPath()), files.loadBytes(tmoId + "/" + name));
        }
        assertTrue(!files.fileExists(tmoId + "/widget.json") && !files.fileExists(tmoId + "/feed.json"));
        assertEquals(404, request("POST", "/catalogue/widgetrecords", "widget-definition-id=w9")[0]);
    }

    @Test
    public void observersGetTheChangedFeedOnceAndAreDeletedWith204() throws Exception {
        String feedUrl = server.base() + "/notify/feeds/w1001";
        JsonObject feed = json(request("GET", feedUrl, null));
        assertEquals("live", feed.getString("w1001.state"));
        assertEquals(3, feed.getArray("items").size());

        assertEquals(200, request("POST", "/notify/observers/4242.json", "{\"url\":\"" + feedUrl + "\",\"pollingInterval\":30,\"maxStoreTime\":30}")[0]);
        assertEquals(0, json(request("POST", "/notify/observations/pop", null)).getArray("resourceevents").size());

        File file = new File(catalogue, "w1001/feed.json");
        Files.write(file.toPath(), "{\"title\":\"Late news 100%\",\"items\":[]}".getBytes(StandardCharsets.UTF_8));
        JsonArray events = json(request("POST", "/notify/observations/pop", null)).getArray("resourceevents");
        assertEquals(1, events.size());
        assertEquals("4242", events.getObject(0).getString("correlationId"));
        assertEquals(200, events.getObject(0).getInt("status"));
        assertEquals("Late news 100%", new JsonObject(events.getObject(0).getString("body")).getString("title"));
        assertEquals(0, json(request("POST", "/notify/observations/pop", null)).getArray("resourceevents").size());

        assertEquals(204, request("POST", "/notify/observers/4242/delete", null)[0]);
        Files.write(file.toPath(), "{\"title\":\"Later\",\"items\":[]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, json(request("POST", "/notify/observations/pop", null)).getArray("resourceevents").size());
        assertTrue(server.getObservers().isEmpty());
    }

    @Test
    public void upgradeChecksCompareVersionsAndEventsAreCounted() throws Exception {
        assertEquals(304, request("GET", "/catalogue/widgets/w1002/upgrade?version=" + TextUtil.encode("1.2"), null)[0]);
        JsonObject upgrade = json(request("GET", "/catalogue/widgets/w1002/upgrade?version=1.1", null));
        assertEquals("OPTIONAL_UPGRADE", upgrade.getString("upgradewidgetactions.actions.0.actiontoperform"));
        assertEquals("1.2", upgrade.getString("upgradewidgetactions.actions.0.widgetdescriptor.version"));
        assertEquals(200, request("GET", upgrade.getString("upgradewidgetactions.actions.0.widgetdescriptor.downloadurl"), null)[0]);

        int before = server.getEventCount("USER_IS_ACTIVE");
        assertEquals(200, request("POST", "/catalogue/events", "event type=\"USER_IS_ACTIVE\"")[0]);
        assertEquals(before + 1, server.getEventCount("USER_IS_ACTIVE"));
        assertEquals(400, request("POST", "/catalogue/events", "nothing")[0]);

        Object[] jad = request("GET", "/download/WNW4.jad", null);
        assertTrue(new String((byte[]) jad[1], StandardCharsets.UTF_8).contains("MIDlet-Jar-URL: " + server.base() + "/download/WNW4.jar\n"));
    }
}
