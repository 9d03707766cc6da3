/*
 * Stand-in for the app's remote JSON server, for the tests and the start command. It listens on
 * 127.0.0.1 ports 80 and 8001 (the host names the app uses point here through
 * -Djdk.net.hosts.file=stubs/hosts), routes on the path alone and does real work on records kept
 * in memory, seeded from stubs/server/data.json. Pictures and the update package are served from
 * stubs/server/files. The stubs folder is the system property "hbjj.stubs" (default "stubs").
 * Each area of the work (members, ...) is one class beside this one that answers its own paths;
 * uploaded files are kept in a temporary folder for the server's life and served like the others.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReplacementServer implements HttpHandler {

	/** One area of the server's work: answers the paths that it knows, else null. A reply is a JSONObject, or a String of HTML. */
	interface Area {
		Object answer(String path, Map<String, String> p) throws Exception;
	}

	/** Where the app's L.domain points; the URLs this server hands out start with it. */
	public static final String BASE = "http://app.traffic-info.example:8001/";

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static ReplacementServer running;

	private final JSONObject data;
	private final File files;
	private final File uploads;
	private final String root;
	private final List<Area> areas = new ArrayList<Area>();
	private int uploaded;
	final Members members;
	private final Sslk sslk;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private ReplacementServer() throws Exception {
		root = System.getProperty("hbjj.stubs", "stubs") + "/server/";
		data = load("data");
		if (!data.has("logs")) {
			data.put("logs", new JSONArray());
		}
		files = new File(root + "files").getCanonicalFile();
		uploads = Files.createTempDirectory("hbjj-uploads").toFile().getCanonicalFile();
		members = new Members(this);
		areas.add(new LegacyMembers(this));
		areas.add(members);
		areas.add(new Interact(this));
		areas.add(new CityServices(this));
		areas.add(new Content(this));
		areas.add(new Shop(this));
		areas.add(new Yaoyao(this));
		areas.add(new Products(this));
		areas.add(new Vehicles(this));
		areas.add(new Exam(this));
		areas.add(new Guestbook(this));
		sslk = new Sslk(this);
		areas.add(sslk);
	}

	/** A data file of stubs/server, NAME.json. */
	JSONObject load(String name) throws Exception {
		return new JSONObject(new JSONTokener(new String(Files.readAllBytes(new File(root + name + ".json").toPath()), UTF8)));
	}

	/** Stores the Base64 bytes that the app uploads as a new file under uploadfile/FOLDER and returns its URL. */
	String store(String folder, String base64, String ext) throws Exception {
		String name = folder + "/" + (++uploaded) + "_" + System.currentTimeMillis() + "." + ext;
		File f = new File(uploads, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), java.util.Base64.getMimeDecoder().decode(base64));
		return BASE + "uploadfile/" + name;
	}

	/** Starts the server once; later calls return the running instance. */
	public static synchronized ReplacementServer start() {
		if (running == null) {
			try {
				ReplacementServer s = new ReplacementServer();
				int[] ports = {80, 8001};
				for (int i = 0; i < ports.length; i++) {
					HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", ports[i]), 50);
					http.createContext("/", s);
					http.setExecutor(s.executor);
					http.start();
					s.servers.add(http);
				}
				running = s;
			} catch (Exception e) {
				throw new RuntimeException("replacement server did not start", e);
			}
		}
		return running;
	}

	public void stop() {
		synchronized (ReplacementServer.class) {
			for (int i = 0; i < servers.size(); i++) {
				servers.get(i).stop(0);
			}
			executor.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	/** The live store (version, slides, notices, logs); changes show in the next answers. */
	public JSONObject data() {
		return data;
	}

	/** The live record of the member with this mid, or null. */
	public JSONObject member(String mid) throws Exception {
		return members.byMid(mid);
	}

	/** Adds a road-condition row for the city, dated now, as the traffic police would; returns its sslkid. */
	public int addRoad(String city, String content) throws Exception {
		synchronized (data) {
			return sslk.add(city, content);
		}
	}

	/** Each request as "METHOD path?query|form" (decoded), newest last. */
	public List<String> requests() {
		return requests;
	}

	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String form = new String(readAll(ex.getRequestBody()), LATIN1);
			requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + decode(query, false) : "")
					+ (form.length() > 0 ? "|" + decode(form, true) : ""));
			Map<String, String> p = new HashMap<String, String>();
			parse(query, false, p);
			parse(form, true, p);
			Object answer;
			synchronized (data) {
				if (path.equals("/phone/szjj/updateLog")) {
					answer = updateLog(p);
				} else if (path.equals("/phone/szjj/getSlide")) {
					answer = getSlide(p);
				} else if (path.equals("/phone/szjj/checkVersion")) {
					answer = checkVersion(p);
				} else if (path.equals("/phone/szjj_service/contentNotice")) {
					answer = contentNotice(p);
				} else {
					answer = null;
				}
				for (int i = 0; i < areas.size() && answer == null; i++) {
					answer = areas.get(i).answer(path, p);
				}
			}
			if (answer instanceof String) {
				send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(UTF8));
			} else if (answer != null) {
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
			} else if (path.startsWith("/uploadfile/") || path.startsWith("/download/")) {
				sendFile(ex, path.substring(path.indexOf('/', 1) + 1));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(UTF8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
			} catch (Exception ignored) {
			}
		}
	}

	// GET updateLog?imei&phonenum&version: one launch-log row per call.
	private JSONObject updateLog(Map<String, String> p) throws Exception {
		JSONObject reply = new JSONObject();
		if (p.get("imei") == null) {
			return reply.put("status", 0);
		}
		JSONObject row = new JSONObject();
		row.put("imei", p.get("imei"));
		row.put("phone", str(p.get("phonenum")));
		row.put("version", str(p.get("version")));
		row.put("date", now());
		data.getJSONArray("logs").put(row);
		return reply.put("status", 1);
	}

	// POST getSlide, form ids = the client's cached listorders: the newest 5 slides, or "0" when unchanged.
	private JSONObject getSlide(Map<String, String> p) throws Exception {
		JSONArray all = data.getJSONArray("slides");
		List<JSONObject> slides = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			slides.add(all.getJSONObject(i));
		}
		Collections.sort(slides, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("listorder") - a.optInt("listorder");
			}
		});
		JSONArray xx = new JSONArray();
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < slides.size() && i < 5; i++) {
			JSONObject s = slides.get(i);
			JSONObject o = new JSONObject();
			o.put("url", s.getString("url"));
			o.put("thumb", BASE + "uploadfile/slide/" + s.getString("thumb"));
			o.put("title", s.getString("title"));
			o.put("listorder", s.optString("listorder"));
			xx.put(o);
			ids.append(i > 0 ? "," : "").append(s.optString("listorder"));
		}
		JSONObject reply = new JSONObject();
		if (ids.toString().equals(p.get("ids"))) {
			return reply.put("status", "0");
		}
		return reply.put("status", "1").put("xx", xx);
	}

	// GET checkVersion?version=X: "1" with the newer version and its package, else "0".
	private JSONObject checkVersion(Map<String, String> p) throws Exception {
		JSONObject version = data.getJSONObject("version");
		String latest = version.getString("latest");
		JSONObject reply = new JSONObject();
		if (compareVersions(latest, str(p.get("version"))) <= 0) {
			return reply.put("status", "0");
		}
		reply.put("status", "1");
		reply.put("newversion", latest);
		reply.put("url", BASE + "download/" + version.getString("apk"));
		return reply;
	}

	// GET contentNotice?tag=N: the notice with the smallest tag above N, else "0" with N.
	private JSONObject contentNotice(Map<String, String> p) throws Exception {
		int tag = toInt(p.get("tag"));
		JSONArray notices = data.getJSONArray("notices");
		JSONObject next = null;
		for (int i = 0; i < notices.length(); i++) {
			JSONObject n = notices.getJSONObject(i);
			if (n.getInt("tag") > tag && (next == null || n.getInt("tag") < next.getInt("tag"))) {
				next = n;
			}
		}
		JSONObject reply = new JSONObject();
		if (next == null) {
			return reply.put("status", "0").put("tag", tag);
		}
		reply.put("status", "1");
		reply.put("title", next.getString("title"));
		reply.put("desc", next.getString("desc"));
		reply.put("tag", next.getInt("tag"));
		if (next.has("url")) {
			reply.put("url", next.getString("url"));
		} else if (next.has("catid") && next.has("id") && next.has("siteid")) {
			reply.put("catid", next.getString("catid"));
			reply.put("id", next.getString("id"));
			reply.put("siteid", next.getString("siteid"));
		}
		return reply;
	}

	private void sendFile(HttpExchange ex, String name) throws Exception {
		File f = new File(files, name).getCanonicalFile();
		if (!f.isFile()) {
			f = new File(uploads, name).getCanonicalFile();
		}
		if (!f.isFile() || !(f.getPath().startsWith(files.getPath() + File.separator)
				|| f.getPath().startsWith(uploads.getPath() + File.separator))) {
			send(ex, 404, "text/plain", "not found".getBytes(UTF8));
			return;
		}
		String n = name.toLowerCase();
		String type = "application/octet-stream";
		if (n.endsWith(".png")) {
			type = "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			type = "image/jpeg";
		} else if (n.endsWith(".gif")) {
			type = "image/gif";
		} else if (n.endsWith(".apk")) {
			type = "application/vnd.android.package-archive";
		} else if (n.endsWith(".html")) {
			type = "text/html; charset=utf-8";
		}
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	// Adds each name=value of a query or form (raw bytes as Latin-1 chars); empty and "null" values are left out.
	private static void parse(String s, boolean form, Map<String, String> p) {
		if (s == null || s.length() == 0) {
			return;
		}
		String[] pairs = s.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			String key = decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), form);
			String value = eq < 0 ? "" : decode(pairs[i].substring(eq + 1), form);
			if (value.length() > 0 && !value.equals("null")) {
				p.put(key, value);
			}
		}
	}

	// Percent-decodes UTF-8; raw bytes pass as they are. The app's queries are not encoded, so '+' is a space only in forms.
	private static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				b.write(' ');
			} else {
				b.write(c);
			}
		}
		return new String(b.toByteArray(), UTF8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	static String str(String s) {
		return s == null ? "" : s;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The record of ALL whose KEY is VALUE, or null. */
	static JSONObject find(JSONArray all, String key, String value) throws Exception {
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString(key).equals(value)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The index of the first row of the asked page (page 1 without "page"), SIZE rows a page. */
	static int pageStart(Map<String, String> p, int size) {
		return (Math.max(toInt(p.get("page")), 1) - 1) * size;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// Dotted numeric compare: "2.5.0" > "2.4.6.2"; missing parts count as 0.
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = toInt(i < x.length ? x[i] : "0") - toInt(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
