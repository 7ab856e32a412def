package wnwserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the web'n'walk servers the client talks to (shell.md section 2): the CSD configuration host
 * (R1, R2), the catalogue / gallery server (R5-R8, R14, R16), the notification platform (R10-R13), the
 * download server (R3, R9, R15) and the widget proxy's redirects to the browser. One JDK HttpServer on
 * 127.0.0.1; every answer is built from the catalogue folder (csd.json = the server's settings, one folder per
 * widget: widget.json, assets.json, the kscript document, icon.png, feed.json) and from the server's own state
 * (widget records, observers, queued observations, event counts). Every URL it hands out carries its own
 * address ("$BASE$" in a widget's static extensions stands for it).
 * Usage: java -cp target/test-classes wnwserver.WnwServer [port (default 8080, 0 = a free one)] [catalogue dir]
 */
public final class WnwServer {

	private static final String[] SPECIAL = { "HOTWIDGET", "LATEST", "MOSTPOPULAR" };

	private final File dir;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final long started = System.currentTimeMillis() / 1000 * 1000;
	private int lastTmoId;
	/** widget records: tmoId -> widgetdefinitionid */
	private final Map<String, String> records = new ConcurrentHashMap<>();
	/** observers by tmoId: url, pollingInterval, maxStoreTime, the feed hash last seen */
	private final Map<String, Map<String, Object>> observers = new ConcurrentHashMap<>();
	/** resource events not yet popped */
	private final List<Map<String, Object>> queued = new ArrayList<>();
	private final Map<String, Integer> events = new ConcurrentHashMap<>();

	public WnwServer(int port, File catalogue) throws IOException {
		dir = catalogue;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File catalogue = new File(args.length > 1 ? args[1] : "stubs/server/catalogue");
		WnwServer server = new WnwServer(port, catalogue).start();
		System.out.println("wnwserver: " + server.base() + "/ serving " + catalogue.getAbsolutePath());
	}

	public WnwServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String base() {
		return "http://127.0.0.1:" + getPort();
	}

	/** How many events of this type (e.g. USER_IS_ACTIVE) the client has posted. */
	public int getEventCount(String type) {
		return events.getOrDefault(type, 0);
	}

	/** The tmoIds that have a registered observer. */
	public synchronized List<String> getObservers() {
		return new ArrayList<>(observers.keySet());
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String method = x.getRequestMethod();
		int code;
		try {
			code = route(x, path, method);
		} catch (Exception e) {
			e.printStackTrace();
			code = send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("wnwserver: " + method + " " + x.getRequestURI() + " -> " + code);
		x.close();
	}

	private int route(HttpExchange x, String path, String method) throws Exception {
		Matcher m;
		boolean get = method.equals("GET"), post = method.equals("POST");
		if (get && path.equals("/csd/csdconfig.json"))
			return csdConfig(x);
		if (get && (m = match("/csd/([^/]+)/configuration\\.json", path)) != null)
			return csdDocument(x, m.group(1));
		if (get && path.equals("/catalogue/categories"))
			return withEtag(x, categories());
		if (get && (m = match("/catalogue/categories/([^/]+)", path)) != null)
			return withEtag(x, subcategory(m.group(1)));
		if (get && (m = match("/catalogue/icons/([^/]+)\\.png", path)) != null)
			return icon(x, m.group(1));
		if (post && path.equals("/catalogue/widgetrecords"))
			return widgetRecord(x);
		if (get && (m = match("/catalogue/widgets/([^/]+)/upgrade", path)) != null)
			return upgrade(x, m.group(1));
		if (post && path.equals("/catalogue/events"))
			return event(x);
		if (get && (m = match("/download/widgets/([^/]+)-([^/]+)\\.wnw", path)) != null)
			return pack(x, m.group(1), m.group(2));
		if (get && (m = match("/download/([^/]+)\\.(jad|jar)", path)) != null)
			return client(x, m.group(1), m.group(2));
		if (get && (m = match("/notify/feeds/([^/]+)", path)) != null)
			return feed(x, m.group(1));
		if (post && (m = match("/notify/observers/([^/]+)/delete", path)) != null)
			return deleteObserver(x, m.group(1));
		if (post && (m = match("/notify/observers/([^/]+)\\.json", path)) != null)
			return registerObserver(x, m.group(1));
		if (post && path.equals("/notify/observations/pop"))
			return pop(x);
		if (get && (m = match("/proxy/([^/]+)", path)) != null)
			return proxy(x, m.group(1));
		if (path.equals("/echo"))
			return echo(x, method);
		if (get && (m = match("/files/(w[0-9]+)/([A-Za-z0-9_.-]+\\.(gif|png|jpg))", path)) != null)
			return send(x, 200, "image/" + m.group(3).replace("jpg", "jpeg"), Files.readAllBytes(new File(new File(dir, m.group(1)), m.group(2)).toPath()));
		if (get && (m = match("/browser/([^/]+)", path)) != null)
			return send(x, 200, "text/html; charset=utf-8", ("<html><body><h1>" + m.group(1) + "</h1><p>web'n'walk stand-in page</p></body></html>").getBytes(StandardCharsets.UTF_8));
		return send(x, 404, "text/plain", ("no such resource: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
	}

	/** Scripts' HTTP check: answers the request's method, query, cookie, X-Wnw header and body; counts visits in a cookie. */
	private int echo(HttpExchange x, String method) throws IOException {
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		Matcher v = Pattern.compile("visits=([0-9]+)").matcher(cookie == null ? "" : cookie);
		int visits = v.find() ? Integer.parseInt(v.group(1)) + 1 : 1;
		x.getResponseHeaders().add("Set-Cookie", "visits=" + visits + "; path=/");
		x.getResponseHeaders().set("X-Echo", method);
		return sendJson(x, 200, map("method", method, "query", String.valueOf(x.getRequestURI().getQuery()),
				"cookie", String.valueOf(cookie), "header", String.valueOf(x.getRequestHeaders().getFirst("X-Wnw")),
				"body", new String(body(x), StandardCharsets.UTF_8), "visits", visits));
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	// ---------------------------------------------------------------- CSD (R1, R2)

	private Map<String, Object> settings() throws IOException {
		return obj(readJson(new File(dir, "csd.json")));
	}

	private int csdConfig(HttpExchange x) throws IOException {
		long modified = Math.max(started, new File(dir, "csd.json").lastModified() / 1000 * 1000);
		Long since = parseDate(x.getRequestHeaders().getFirst("If-Modified-Since"));
		x.getResponseHeaders().set("Last-Modified", formatDate(modified));
		if (since != null && since >= modified)
			return send(x, 304, null, null);
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("CSD-CONFIG-LOCATION", base() + "/csd/csdconfig.json");
		config.put("CSD-HOST", base());
		config.put("CSD-CONFIG-API", "/csd/$PORTAL-ID$/configuration.json?ua=");
		return sendJson(x, 200, config);
	}

	private int csdDocument(HttpExchange x, String portal) throws IOException {
		Map<String, Object> s = settings();
		if (!list(s.get("portals")).contains(portal))
			return send(x, 404, "text/plain", ("unknown portal " + portal).getBytes(StandardCharsets.UTF_8));
		boolean charged = !Boolean.FALSE.equals(s.get("charged"));
		Map<String, Object> doc = new LinkedHashMap<>();
		doc.put("portal-id", portal);
		String[][] servers = { { "widget-proxy", "/proxy" }, { "notification-platform", "/notify" },
				{ "download-server", "/download" }, { "catalogue-server", "/catalogue" } };
		for (String[] server : servers)
			doc.put(server[0], map("url", base() + server[1], "charged", charged));
		doc.put("default-connectivity-settings", map("home-network", s.get("home-network"),
				"roaming-network", s.get("roaming-network"), "connection-warning", s.get("connection-warning")));
		Map<String, Object> polling = obj(s.get("polling-interval"));
		for (String key : polling.keySet())
			doc.put(key + "-update-params", map("polling-interval", String.valueOf(polling.get(key))));
		doc.put("active-user-counting", map("counting-period", ((Number) s.get("counting-period")).intValue()));
		List<Object> redirects = new ArrayList<>();
		for (Object pattern : list(s.get("open-browser-on-redirect")))
			redirects.add(map("url-pattern", pattern));
		doc.put("open-browser-on-redirect", redirects);
		for (String name : obj(s.get("clients")).keySet())
			doc.put(name + "-client-url", "/" + name + ".jad");
		doc.put("api-definitions", map("getcategories", "/categories", "getsubcategory", "/categories/$CATAGORY$",
				"postwidgetrecord", "/widgetrecords", "getupgradewidget", "/widgets/$WIDDEF$/upgrade?version=",
				"postevents", "/events", "getwidgetfeed", "/feeds/", "postobserver", "/observers/",
				"deleteobserver", "/observers/", "popobservations", "/observations/pop"));
		return sendJson(x, 200, doc);
	}

	// ---------------------------------------------------------------- catalogue (R5-R8, R14, R16)

	/** The widget definitions of the catalogue folder, by widgetdefinitionid (= folder name). */
	private Map<String, Map<String, Object>> widgets() throws IOException {
		Map<String, Map<String, Object>> all = new LinkedHashMap<>();
		File[] folders = dir.listFiles(File::isDirectory);
		Arrays.sort(folders);
		for (File folder : folders) {
			File def = new File(folder, "widget.json");
			if (def.isFile())
				all.put(folder.getName(), obj(readJson(def)));
		}
		return all;
	}

	private Map<String, Object> categories() throws IOException {
		Map<String, Object> titles = obj(settings().get("category-titles"));
		List<String> ids = new ArrayList<>();
		for (Map<String, Object> w : widgets().values())
			for (Object c : list(w.get("categories")))
				if (!ids.contains(c) && !Arrays.asList(SPECIAL).contains(c))
					ids.add((String) c);
		List<Object> out = new ArrayList<>();
		for (String id : ids)
			out.add(map("categoryid", id, "title", titles.containsKey(id) ? titles.get(id) : id));
		return map("subcategories", out);
	}

	/** One category; LATEST and MOSTPOPULAR are every widget, newest first / most installed first. */
	private Map<String, Object> subcategory(String id) throws IOException {
		Map<String, Map<String, Object>> all = widgets();
		List<String> ids = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> w : all.entrySet())
			if (id.equals("LATEST") || id.equals("MOSTPOPULAR") || list(w.getValue().get("categories")).contains(id))
				ids.add(w.getKey());
		if (ids.isEmpty() && !Arrays.asList(SPECIAL).contains(id))
			return null;
		if (id.equals("LATEST"))
			ids.sort(Comparator.comparing((String w) -> String.valueOf(all.get(w).get("published"))).reversed());
		if (id.equals("MOSTPOPULAR"))
			ids.sort(Comparator.comparing((String w) -> -installs(w)));
		List<Object> defs = new ArrayList<>();
		for (String w : ids)
			defs.add(definition(w, all.get(w)));
		Object title = obj(settings().get("category-titles")).get(id);
		return map("categoryid", id, "title", title == null ? id : title, "widgetDefinitions", defs);
	}

	private int installs(String widdef) {
		int n = 0;
		for (String w : records.values())
			if (w.equals(widdef))
				n++;
		return n;
	}

	/** The gallery's record of a widget: id, title and static extensions (WidgetInfo.applyJsonMetadata). */
	private Map<String, Object> definition(String id, Map<String, Object> w) {
		List<Object> ext = new ArrayList<>();
		for (Map.Entry<String, Object> e : obj(w.get("staticextensions")).entrySet())
			ext.add(map("name", e.getKey(), "value", e.getValue() instanceof String ? ((String) e.getValue()).replace("$BASE$", base()) : e.getValue()));
		ext.add(map("name", "version", "value", w.get("version")));
		ext.add(map("name", "icon", "value", base() + "/catalogue/icons/" + id + ".png"));
		return map("widgetdefinitionid", id, "title", w.get("title"), "staticextensions", ext);
	}

	private int withEtag(HttpExchange x, Map<String, Object> json) throws Exception {
		if (json == null)
			return send(x, 404, "text/plain", "no such category".getBytes(StandardCharsets.UTF_8));
		byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
		String etag = "\"" + hash(body) + "\"";
		x.getResponseHeaders().set("ETag", etag);
		String match = x.getRequestHeaders().getFirst("If-None-Match");
		if (match != null && (match.trim().equals("*") || Arrays.asList(match.split("\\s*,\\s*")).contains(etag)))
			return send(x, 304, null, null);
		return send(x, 200, "application/json; charset=utf-8", body);
	}

	private int icon(HttpExchange x, String id) throws IOException {
		File png = new File(new File(dir, id), "icon.png");
		if (!png.isFile() || !new File(png.getParentFile(), "widget.json").isFile())
			return send(x, 404, null, null);
		long modified = png.lastModified() / 1000 * 1000;
		Long since = parseDate(x.getRequestHeaders().getFirst("If-Modified-Since"));
		x.getResponseHeaders().set("Last-Modified", formatDate(modified));
		if (since != null && since >= modified)
			return send(x, 304, null, null);
		return send(x, 200, "image/png", Files.readAllBytes(png.toPath()));
	}

	private int widgetRecord(HttpExchange x) throws IOException {
		Map<String, String> form = form(body(x));
		String widdef = form.get("widget-definition-id");
		Map<String, Object> w = widdef == null ? null : widgets().get(widdef);
		if (w == null)
			return send(x, 404, "text/plain", ("unknown widget definition " + widdef).getBytes(StandardCharsets.UTF_8));
		String tmoId;
		synchronized (this) {
			// numeric ids (the client takes non-numeric folders for pre-installs), unique across restarts
			lastTmoId = Math.max(lastTmoId + 1, (int) (System.currentTimeMillis() / 1000 % 1000000000L));
			tmoId = String.valueOf(lastTmoId);
		}
		records.put(tmoId, widdef);
		return sendJson(x, 200, map("widgetdescriptor", descriptor(widdef, w, tmoId)));
	}

	private Map<String, Object> descriptor(String widdef, Map<String, Object> w, String tmoId) {
		Map<String, Object> d = map("widgetdefinitionid", widdef, "version", w.get("version"),
				"downloadurl", base() + "/download/widgets/" + widdef + "-" + w.get("version") + ".wnw");
		if (tmoId != null)
			d.put("widgetid", tmoId);
		return d;
	}

	/** R14: the version the client has (appended to the URL) against the catalogue's. */
	private int upgrade(HttpExchange x, String widdef) throws IOException {
		Map<String, Object> w = widgets().get(widdef);
		if (w == null)
			return send(x, 404, null, null);
		String query = x.getRequestURI().getRawQuery();
		String have = query != null && query.startsWith("version=")
				? URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8) : "";
		String action;
		if (Boolean.TRUE.equals(w.get("revoked")))
			action = "MANDATORY_REVOKE";
		else if (compareVersions(String.valueOf(w.get("version")), have) > 0)
			action = w.get("upgrade") != null ? (String) w.get("upgrade") : "OPTIONAL_UPGRADE";
		else
			return send(x, 304, null, null);
		List<Object> actions = new ArrayList<>();
		actions.add(map("actiontoperform", action, "widgetdescriptor", descriptor(widdef, w, null)));
		return sendJson(x, 200, map("upgradewidgetactions", map("actions", actions)));
	}

	static int compareVersions(String a, String b) {
		String[] pa = a.split("[^0-9]+"), pb = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long va = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
			long vb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
			if (va != vb)
				return va > vb ? 1 : -1;
		}
		return 0;
	}

	/** R16: the body is `event type="USER_IS_ACTIVE"`. */
	private int event(HttpExchange x) throws IOException {
		Matcher m = Pattern.compile("event\\s+type=\"([^\"]+)\"").matcher(new String(body(x), StandardCharsets.UTF_8));
		if (!m.find())
			return send(x, 400, "text/plain", "no event type".getBytes(StandardCharsets.UTF_8));
		int count = events.merge(m.group(1), 1, Integer::sum);
		return sendJson(x, 200, map("type", m.group(1), "count", count));
	}

	// ---------------------------------------------------------------- widget proxy

	/** The widget proxy's redirects, as csd.json's "proxy-redirects" name them (name -> path on this server). */
	private int proxy(HttpExchange x, String name) throws IOException {
		Object to = obj(settings().get("proxy-redirects")).get(name);
		if (to == null)
			return send(x, 404, null, null);
		x.getResponseHeaders().set("Location", base() + to);
		return send(x, 302, null, null);
	}

	// ---------------------------------------------------------------- download server (R3, R4, R9, R15)

	/** R9: int count, then per file writeUTF name, int size, bytes; zlib-compressed (ByteDecompressor). */
	private int pack(HttpExchange x, String widdef, String version) throws IOException {
		Map<String, Object> w = widgets().get(widdef);
		if (w == null || !version.equals(String.valueOf(w.get("version"))))
			return send(x, 404, null, null);
		return send(x, 200, "application/octet-stream", buildPackage(new File(dir, widdef)));
	}

	/** The widget's files except the server's own: its definition (widget.json) and its live feed (feed.json). */
	static byte[] buildPackage(File folder) throws IOException {
		File[] files = folder.listFiles(f -> f.isFile() && !f.getName().equals("widget.json") && !f.getName().equals("feed.json"));
		Arrays.sort(files);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(raw);
		out.writeInt(files.length);
		for (File f : files) {
			byte[] b = Files.readAllBytes(f.toPath());
			out.writeUTF(f.getName());
			out.writeInt(b.length);
			out.write(b);
		}
		out.flush();
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			packed.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return packed.toByteArray();
	}

	/** The client's own JAD (with MIDlet-Jar-URL pointing here) and JAR, as csd.json's "clients" name them (paths from the working directory). */
	private int client(HttpExchange x, String name, String kind) throws IOException {
		Map<String, Object> c = obj(obj(settings().get("clients")).get(name));
		File jad = c.get("jad") == null ? null : new File((String) c.get("jad"));
		File jar = c.get("jar") == null ? null : new File((String) c.get("jar"));
		if (kind.equals("jar"))
			return jar != null && jar.isFile() ? send(x, 200, "application/java-archive", Files.readAllBytes(jar.toPath()))
					: send(x, 404, null, null);
		if (jad == null || !jad.isFile())
			return send(x, 404, null, null);
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("MIDlet-Jar-URL:") && !line.startsWith("MIDlet-Jar-Size:"))
				text.append(line).append('\n');
		text.append("MIDlet-Jar-URL: ").append(base()).append("/download/").append(name).append(".jar\n");
		if (jar != null && jar.isFile())
			text.append("MIDlet-Jar-Size: ").append(jar.length()).append('\n');
		return send(x, 200, "text/vnd.sun.j2me.app-descriptor", text.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- notification platform (R10-R13)

	/** The feed file with `<widdef>.state` and `.lastPublished` (from the file's time) filled in. */
	private String feedText(String widdef) throws IOException {
		Map<String, Object> w = widgets().get(widdef);
		File file = new File(new File(dir, widdef), "feed.json");
		if (w == null || !file.isFile())
			return null;
		Map<String, Object> feed = obj(readJson(file));
		Map<String, Object> head = obj(feed.get(widdef));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(file.lastModified());
		head.putIfAbsent("state", w.get("revoked") == Boolean.TRUE ? "withdrawn" : "live");
		head.put("lastPublished", map("date", c.get(Calendar.DAY_OF_MONTH), "month", c.get(Calendar.MONTH),
				"year", c.get(Calendar.YEAR) - 1900, "hours", c.get(Calendar.HOUR_OF_DAY), "minutes", c.get(Calendar.MINUTE)));
		feed.put(widdef, head);
		return Json.write(feed);
	}

	private int feed(HttpExchange x, String widdef) throws IOException {
		String feed = feedText(widdef);
		if (feed == null)
			return send(x, 404, null, null);
		// the client URL-decodes feeds (TextUtil.decode), so a literal '%' travels as %25
		return send(x, 200, "application/json; charset=utf-8", feed.replace("%", "%25").getBytes(StandardCharsets.UTF_8));
	}

	private int registerObserver(HttpExchange x, String tmoId) throws IOException {
		Map<String, Object> req;
		try {
			req = obj(Json.parse(new String(body(x), StandardCharsets.UTF_8)));
		} catch (RuntimeException e) {
			req = null;
		}
		if (req == null || !(req.get("url") instanceof String))
			return send(x, 400, "text/plain", "observer needs a JSON body with url".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> o = new HashMap<>(req);
		String feed = fetch((String) req.get("url"));
		o.put("seen", feed == null ? null : hash(feed.getBytes(StandardCharsets.UTF_8)));
		synchronized (this) {
			observers.put(tmoId, o);
		}
		return sendJson(x, 200, map("observerid", tmoId, "url", req.get("url"), "status", "registered"));
	}

	private int deleteObserver(HttpExchange x, String tmoId) throws IOException {
		synchronized (this) {
			observers.remove(tmoId);
			queued.removeIf(e -> tmoId.equals(e.get("correlationId")));
		}
		return send(x, 204, null, null);
	}

	/** R13: queue an event for every observer whose feed changed since it was last seen, then hand all out. */
	private int pop(HttpExchange x) throws IOException {
		List<Object> out;
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (Map.Entry<String, Map<String, Object>> e : observers.entrySet()) {
				Map<String, Object> o = e.getValue();
				String feed = fetch((String) o.get("url"));
				if (feed != null && !hash(feed.getBytes(StandardCharsets.UTF_8)).equals(o.get("seen"))) {
					o.put("seen", hash(feed.getBytes(StandardCharsets.UTF_8)));
					queued.removeIf(q -> e.getKey().equals(q.get("correlationId")));
					queued.add(map("correlationId", e.getKey(), "status", 200, "body", feed, "time", now));
				}
			}
			out = new ArrayList<>();
			for (Map<String, Object> q : queued) {
				Map<String, Object> o = observers.get(q.get("correlationId"));
				long keep = o != null && o.get("maxStoreTime") instanceof Number ? ((Number) o.get("maxStoreTime")).longValue() : 30;
				if (now - (Long) q.get("time") <= keep * 60000) {
					Map<String, Object> event = new LinkedHashMap<>(q);
					event.remove("time");
					out.add(event);
				}
			}
			queued.clear();
		}
		String json = Json.write(map("resourceevents", out));
		return send(x, 200, "application/json; charset=utf-8", json.replace("%", "%25").getBytes(StandardCharsets.UTF_8));
	}

	/** The feed an observer watches: read here when it is one of ours, else fetched. */
	private String fetch(String url) throws IOException {
		String own = base() + "/notify/feeds/";
		if (url.startsWith(own))
			return feedText(url.substring(own.length()));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		try (InputStream in = c.getInputStream()) {
			return c.getResponseCode() == 200 ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private static int send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		boolean empty = body == null || code == 204 || code == 304;
		x.sendResponseHeaders(code, empty ? -1 : body.length);
		if (!empty)
			x.getResponseBody().write(body);
		return code;
	}

	private static int sendJson(HttpExchange x, int code, Object json) throws IOException {
		return send(x, code, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] body(HttpExchange x) throws IOException {
		return x.getRequestBody().readAllBytes();
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static Object readJson(File f) throws IOException {
		return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	static String hash(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte d : MessageDigest.getInstance("SHA-1").digest(b))
				s.append(String.format("%02x", d));
			return s.substring(0, 20);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String formatDate(long ms) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), ZoneOffset.UTC));
	}

	/** HTTP dates as HttpConnector.formatHttpDate writes them ("Wed, 05 Mar 2024 09:07:03 GMT"), null when absent or unreadable. */
	private static Long parseDate(String s) {
		try {
			return s == null ? null : ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A small JSON reader/writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != j.s.length())
				throw new IllegalArgumentException("JSON: trailing text at " + j.i);
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				do {
					ws();
					String k = (String) value();
					ws();
					expect(':');
					m.put(k, value());
					ws();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}')
					throw new IllegalArgumentException("JSON: '}' expected at " + i);
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				do {
					l.add(value());
					ws();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']')
					throw new IllegalArgumentException("JSON: ']' expected at " + i);
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char d = s.charAt(i);
					if (d == '\\') {
						d = s.charAt(++i);
						if (d == 'u') {
							d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else
							d = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
					}
					b.append(d);
				}
				i++;
				return b.toString();
			}
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String n = s.substring(start, i);
			if (n.isEmpty())
				throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
			return n.matches("-?[0-9]+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void expect(char c) {
			if (s.charAt(i++) != c)
				throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v instanceof Map) {
				b.append('{');
				Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<?, ?> e = it.next();
					write(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
					if (it.hasNext())
						b.append(',');
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				for (int k = 0; k < ((List<?>) v).size(); k++)
					write(b.append(k > 0 ? "," : ""), ((List<?>) v).get(k));
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\')
						b.append('\\').append(c);
					else if (c < 0x20)
						b.append(String.format("\\u%04x", (int) c));
					else
						b.append(c);
				}
				b.append('"');
			} else
				b.append(v);
		}
	}
}
