// Stand-in for the content server that the app's service_url names (the real one can't be had here). It serves
// one invented venue from Apple plists under a data directory, issues instance and session ids, and records in
// memory what the app reports, readable at /_recorded[/<kind>]. JDK only.
// Alone: java stubs/server/ContentServer.java [port] [dataDir]    (defaults 8089, stubs/server/data)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ContentServer {
	public static final int DEFAULT_PORT = 8089;
	public static final File DEFAULT_DATA = new File("stubs/server/data");
	private static final String SERVICE = "/ContentService/";
	private static final String DATA_BASE = "http://127.0.0.1:8089/";
	/** Header key that marks an item as shown only to requests holding that passkey; the app's model ignores it. */
	private static final String PASSKEY = "Passkey";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final File data;
	private final String base;
	private final Set<String> instances = ConcurrentHashMap.newKeySet();
	private final Map<String, List<String>> recorded = new LinkedHashMap<>();
	private final Map<String, List<Integer>> ratings = new ConcurrentHashMap<>();
	private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
	private final AtomicInteger shortCount = new AtomicInteger();

	private ContentServer(int port, File dataDir) throws IOException {
		data = dataDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		http.setExecutor(pool);
	}

	/** Starts serving dataDir on 127.0.0.1:port (0 picks a free port, see getPort). */
	public static ContentServer start(int port, File dataDir) throws IOException {
		if (!new File(dataDir, "App/Config.plist").isFile())
			throw new IOException("no App/Config.plist under " + dataDir.getAbsolutePath());
		ContentServer server = new ContentServer(port, dataDir);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** What the app sent to one kind of endpoint (e.g. "Content/AddRating"), oldest first: "METHOD uri[ body]". */
	public List<String> recorded(String kind) {
		synchronized (recorded) {
			return new ArrayList<>(recorded.getOrDefault(kind, List.of()));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		ContentServer server = start(port, args.length > 1 ? new File(args[1]) : DEFAULT_DATA);
		System.out.println("Stand-in content server on " + server.base + "ContentService/ serving " + server.data.getAbsolutePath());
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		if (path.equals("/_recorded") || path.startsWith("/_recorded/")) {
			sendRecorded(ex, path.length() > 11 ? path.substring(11) : null);
			return;
		}
		if (path.equals("/OfflineApi/PostClientAnalytics")) {
			record("OfflineApi/PostClientAnalytics", ex, body);
			String id = newInstance();
			send(ex, 200, "text/plain; charset=utf-8", id.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.startsWith("/fonts/") || path.startsWith("/images/") || path.startsWith("/files/")) {
			File dir = new File(data, path.substring(1, path.indexOf('/', 1)));
			sendFile(ex, dir, new File(dir, decode(path.substring(dir.getName().length() + 2))));
			return;
		}
		if (!path.startsWith(SERVICE)) {
			notFound(ex);
			return;
		}
		String[] p = path.substring(SERVICE.length()).split("/");
		for (int i = 0; i < p.length; i++)
			p[i] = decode(p[i]);
		String ep = p.length == 2 || (p.length == 3 && p[0].equals("Player")) ? p[0] + "/" + p[1] : "";
		switch (ep) {
		case "App/Instance":
			record(ep, ex, body);
			sendString(ex, 200, newInstance());
			return;
		case "App/Session":
			record(ep, ex, body);
			String instance = first(q, "i");
			if (instance == null || !instances.contains(instance)) {
				sendPlist(ex, 400, Map.of("ErrorCode", "UnknownInstance", "Description", "No instance " + instance + " was issued here."));
				return;
			}
			sendString(ex, 200, UUID.randomUUID().toString());
			return;
		case "App/Config":
			sendStored(ex, "App/Config");
			return;
		case "IndoorGeofencing/Configuration":
			sendStored(ex, "IndoorGeofencing/Configuration");
			return;
		case "Search/Content":
			sendPlist(ex, 200, search(first(q, "search"), passkeys(q)));
			return;
		case "Content/AddAction":
		case "Push/ChangeTags":
		case "Push/Register":
		case "Push/Unregister":
		case "Player/MonitorPlayerRegion":
			record(ep, ex, body);
			sendString(ex, 200, "OK");
			return;
		case "Short/Url":
			if (!ex.getRequestMethod().equals("POST") || p.length != 2)
				break;
			record(ep, ex, body);
			String token = new String(body, StandardCharsets.UTF_8);
			String code = shortLinks.computeIfAbsent(token, t -> Integer.toString(shortCount.incrementAndGet(), 36));
			sendString(ex, 200, base + "ContentService/Short/" + code);
			return;
		default:
		}
		if (p.length == 2 && p[0].equals("Short")) {
			for (Map.Entry<String, String> e : shortLinks.entrySet())
				if (e.getValue().equals(p[1])) {
					sendString(ex, 200, e.getKey());
					return;
				}
		} else if (p.length == 2 && p[0].equals("ContentList")) {
			File f = new File(data, "ContentList/" + p[1] + ".plist");
			if (f.isFile()) {
				sendPlist(ex, 200, withoutLocked(readPlist(f), passkeys(q)));
				return;
			}
		} else if (p.length == 2 && (p[0].equals("Content") || p[0].equals("Map"))) {
			Map<String, Object> item = item(p[0], p[1], passkeys(q));
			if (item != null) {
				sendPlist(ex, 200, item);
				return;
			}
		} else if (p.length == 4 && p[0].equals("Content") && p[2].equals("AddRating") && header(p[1]) != null) {
			int n = p[3].matches("\\d{1,2}") ? Integer.parseInt(p[3]) : -1;
			if (n < 0 || n > 5) {
				sendPlist(ex, 400, Map.of("ErrorCode", "BadRating", "Description", "A rating is 0 to 5."));
				return;
			}
			record("Content/AddRating", ex, body);
			List<Integer> list = ratings.computeIfAbsent(p[1], k -> new ArrayList<>());
			synchronized (list) {
				list.add(n);
				sendString(ex, 200, String.valueOf(list.stream().mapToInt(Integer::intValue).average().getAsDouble()));
			}
			return;
		}
		notFound(ex);
	}

	private String newInstance() {
		String id = UUID.randomUUID().toString();
		instances.add(id);
		return id;
	}

	// ---- content

	/** Content/<cid> or Map/<cid>: the item's header from the lists plus its detail (Content/<cid>.*) or location (Map/<cid>.plist). */
	private Map<String, Object> item(String kind, String cid, Set<String> keys) throws Exception {
		Map<String, Object> header = header(cid);
		if (header == null || !unlocked(header, keys))
			return null;
		header.remove(PASSKEY);
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("ContentHeader", header);
		if (kind.equals("Map")) {
			File f = new File(data, "Map/" + cid + ".plist");
			if (!f.isFile())
				return null;
			item.put("ContentLocation", readPlist(f));
			return item;
		}
		File[] details = new File(data, "Content").listFiles((d, n) -> n.startsWith(cid + ".") && n.indexOf('.') == cid.length());
		if (details == null || details.length == 0)
			return null;
		item.put("ContentDetail", Map.of("Detail", read(details[0]).trim()));
		return item;
	}

	/** The first header with this CID in any ContentList, with the Passkey mark still on it. */
	private Map<String, Object> header(String cid) throws Exception {
		for (Map<String, Object> cat : allCategories())
			for (Map<String, Object> h : headers(cat))
				if (cid.equals(h.get("CID")))
					return h;
		return null;
	}

	private List<Map<String, Object>> allCategories() throws Exception {
		List<Map<String, Object>> all = new ArrayList<>();
		File[] lists = new File(data, "ContentList").listFiles((d, n) -> n.endsWith(".plist"));
		if (lists != null) {
			Arrays.sort(lists);
			for (File f : lists)
				all.addAll(categories(readPlist(f)));
		}
		return all;
	}

	private Map<String, Object> search(String text, Set<String> keys) throws Exception {
		String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		List<Object> found = new ArrayList<>();
		Set<Object> seen = new HashSet<>();
		for (Map<String, Object> cat : allCategories()) {
			List<Object> hits = new ArrayList<>();
			for (Map<String, Object> h : headers(cat)) {
				String hay = (h.getOrDefault("Title", "") + "\n" + h.getOrDefault("Summary", "")).toLowerCase(Locale.ROOT);
				if (!needle.isEmpty() && hay.contains(needle) && unlocked(h, keys) && seen.add(h.get("CID")))
					hits.add(h);
			}
			if (!hits.isEmpty()) {
				cat.put("ContentHeaders", hits);
				found.add(cat);
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("ContentCategories", found);
		result.put("BackgroundImageSrc", "");
		return withoutLocked(result, keys);
	}

	/** Drops the headers whose passkey the request doesn't hold and takes the Passkey mark off the rest. */
	private static Map<String, Object> withoutLocked(Map<String, Object> list, Set<String> keys) {
		for (Map<String, Object> cat : categories(list)) {
			List<Object> open = new ArrayList<>();
			for (Map<String, Object> h : headers(cat))
				if (unlocked(h, keys)) {
					h.remove(PASSKEY);
					open.add(h);
				}
			cat.put("ContentHeaders", open);
		}
		return list;
	}

	private static boolean unlocked(Map<String, Object> header, Set<String> keys) {
		Object key = header.get(PASSKEY);
		return key == null || keys.contains(key.toString().toLowerCase(Locale.ROOT));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> categories(Map<String, Object> list) {
		Object c = list.get("ContentCategories");
		return c instanceof List ? (List<Map<String, Object>>) c : List.of();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> headers(Map<String, Object> cat) {
		Object h = cat.get("ContentHeaders");
		return h instanceof List ? (List<Map<String, Object>>) h : List.of();
	}

	// ---- requests

	/** Raw query to decoded values, in order; a repeated name keeps every value. */
	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				q.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : pair.substring(eq + 1));
			}
		return q;
	}

	private static String first(Map<String, List<String>> q, String name) {
		List<String> v = q.get(name);
		return v == null ? null : decode(v.get(0));
	}

	/** Every pk value, each a comma-separated list of URL-encoded keys; compared without case. */
	private static Set<String> passkeys(Map<String, List<String>> q) {
		Set<String> keys = new HashSet<>();
		for (String raw : q.getOrDefault("pk", List.of()))
			for (String k : raw.split(","))
				if (!k.isEmpty())
					keys.add(decode(k).toLowerCase(Locale.ROOT));
		return keys;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private void record(String kind, HttpExchange ex, byte[] body) {
		String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
				+ (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery())
				+ (body.length == 0 ? "" : " " + new String(body, StandardCharsets.UTF_8).replace("\r", "\\r").replace("\n", "\\n"));
		synchronized (recorded) {
			recorded.computeIfAbsent(kind, k -> new ArrayList<>()).add(line);
		}
	}

	// ---- responses

	private void sendRecorded(HttpExchange ex, String kind) throws IOException {
		StringBuilder sb = new StringBuilder();
		synchronized (recorded) {
			for (Map.Entry<String, List<String>> e : recorded.entrySet())
				if (kind == null || kind.equals(e.getKey()))
					for (String line : e.getValue())
						sb.append(kind == null ? e.getKey() + "\t" : "").append(line).append('\n');
		}
		send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void sendStored(HttpExchange ex, String name) throws Exception {
		File f = new File(data, name + ".plist");
		if (f.isFile())
			sendPlist(ex, 200, readPlist(f));
		else
			notFound(ex);
	}

	private void sendFile(HttpExchange ex, File dir, File f) throws Exception {
		if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			notFound(ex);
			return;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		byte[] sha = MessageDigest.getInstance("SHA-1").digest(bytes);
		StringBuilder etag = new StringBuilder("\"");
		for (int i = 0; i < 8; i++)
			etag.append(String.format("%02x", sha[i]));
		ex.getResponseHeaders().set("ETag", etag.append('"').toString());
		String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1);
		String type = Map.of("png", "image/png", "pdf", "application/pdf", "ttf", "font/ttf", "txt", "text/plain; charset=utf-8").get(ext);
		send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
	}

	private void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", ("Not found: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
	}

	/** A scalar answer: the first <string> element holds the value. */
	private void sendString(HttpExchange ex, int status, String value) throws IOException {
		send(ex, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><string>"
				+ escape(value) + "</string></plist>\n").getBytes(StandardCharsets.UTF_8));
	}

	private void sendPlist(HttpExchange ex, int status, Map<String, Object> dict) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
		write(sb, dict, 0);
		send(ex, status, "text/xml; charset=utf-8", sb.append("</plist>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// ---- plists (dict, array, string, integer, real, true, false, date)

	/** The file's text, with the data's own base URL turned into this server's when its port differs. */
	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace(DATA_BASE, base);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> readPlist(File f) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(read(f).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return (Map<String, Object>) value(children(root).get(0));
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static Object value(Element e) {
		String text = e.getTextContent();
		switch (e.getTagName()) {
		case "dict":
			Map<String, Object> dict = new LinkedHashMap<>();
			List<Element> kv = children(e);
			for (int i = 0; i + 1 < kv.size(); i += 2)
				dict.put(kv.get(i).getTextContent(), value(kv.get(i + 1)));
			return dict;
		case "array":
			List<Object> list = new ArrayList<>();
			for (Element c : children(e))
				list.add(value(c));
			return list;
		case "integer":
			return Long.parseLong(text.trim());
		case "real":
			return Double.parseDouble(text.trim());
		case "true":
			return Boolean.TRUE;
		case "false":
			return Boolean.FALSE;
		case "date":
			return Date.from(Instant.parse(text.trim()));
		default:
			return text;
		}
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v, int depth) {
		String indent = "\t".repeat(depth);
		if (v instanceof Map) {
			sb.append(indent).append("<dict>\n");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				sb.append(indent).append("\t<key>").append(escape(e.getKey())).append("</key>\n");
				write(sb, e.getValue(), depth + 1);
			}
			sb.append(indent).append("</dict>\n");
		} else if (v instanceof List) {
			sb.append(indent).append("<array>\n");
			for (Object o : (List<Object>) v)
				write(sb, o, depth + 1);
			sb.append(indent).append("</array>\n");
		} else if (v instanceof Boolean) {
			sb.append(indent).append((Boolean) v ? "<true/>\n" : "<false/>\n");
		} else if (v instanceof Long || v instanceof Integer) {
			sb.append(indent).append("<integer>").append(v).append("</integer>\n");
		} else if (v instanceof Double) {
			sb.append(indent).append("<real>").append(v).append("</real>\n");
		} else if (v instanceof Date) {
			sb.append(indent).append("<date>").append(((Date) v).toInstant().truncatedTo(ChronoUnit.SECONDS)).append("</date>\n");
		} else {
			sb.append(indent).append("<string>").append(escape(String.valueOf(v))).append("</string>\n");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
