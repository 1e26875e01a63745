/*
 * Runs local HTTP and HTTPS servers on the loopback address that answer the app's track uploads,
 * trip calls and map tile requests from in-memory state. handle records every request after
 * decoding its query, its form or multipart body and any Basic credentials, then picks a handler
 * by Host header and path. Uploaded GPX is parsed and stored under ids from one shared counter, so
 * ids keep rising across all the upload services. start must run before any request arrives, and
 * stop closes both servers and their thread pool.
 */
package com.ixdeto.tinytab.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stands in for the web services the app talks to, on this machine, so that runs and tests never
 * reach the Internet:
 * <ul>
 * <li>MapMyTracks, http://www.mapmytracks.com/api/ (upload_activity, Basic auth);</li>
 * <li>GPSies, http://www.gpsies.com/upload.do (multipart GPX upload, authenticateHash login);</li>
 * <li>Trainingstagebuch, https://trainingstagebuch.org/login/sso and /file/upload;</li>
 * <li>EveryTrail, http://www.everytrail.com/api/... as com.ixdeto.tinytab.everytrail.ServidorEveryTrail
 * calls it, with the XML replies EveryTrailMessageHandler reads;</li>
 * <li>the map tile hosts (tile./a./b./c.tile.openstreetmap.org, tah.openstreetmap.org and
 * tile./a./b./c.tile.opencyclemap.org): a generated 256x256 PNG for every .../z/x/y.png path;</li>
 * <li>the WMS of the shipped wms_services.xml (a.tile.openstreetmap.org/wms): a GetMap request gets a
 * generated PNG of the requested width and height, its colour taken from the BBOX.</li>
 * </ul>
 * HTTP listens on port 80 and HTTPS on 443 of the loopback address; the HTTPS certificate (all the
 * host names above) is in stubs/standin.p12 (password "standin", or -Dstandin.keystore=file). The
 * JVM under test resolves the hosts here with -Djdk.net.hosts.file=stubs/hosts and trusts the
 * certificate with -Djavax.net.ssl.trustStore=stubs/standin.p12.
 * Uploads are parsed and stored; every reply is worked out from what was sent and from the users a
 * test registered with addUser. requests() lists what was received.
 */
public class WebStandIn {

	/** One received request: host, method, path, form or multipart fields, files and Basic-auth user. */
	public static class Request {
		public final String host, method, path;
		public String user;
		public final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public final Map<String, String> fileNames = new LinkedHashMap<String, String>();

		Request(String host, String method, String path) {
			this.host = host;
			this.method = method;
			this.path = path;
		}

		/** First value of a field, or null. */
		public String field(String name) {
			List<String> l = fields.get(name);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		void add(String name, String value) {
			List<String> l = fields.get(name);
			if (l == null) fields.put(name, l = new ArrayList<String>());
			l.add(value);
		}

		public String toString() {
			return method + " " + host + path + " " + fields + " files=" + fileNames;
		}
	}

	/** A parsed GPX track: its name and points {lat, lon, ele, time ms or -1}. */
	static class Gpx {
		String name;
		List<double[]> pts = new ArrayList<double[]>();

		double length() {
			double d = 0;
			for (int i = 1; i < pts.size(); i++) d += dist(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
			return d;
		}

		long duration() {
			if (pts.isEmpty() || pts.get(0)[3] < 0 || pts.get(pts.size() - 1)[3] < 0) return 0;
			return (long) (pts.get(pts.size() - 1)[3] - pts.get(0)[3]) / 1000L;
		}
	}

	static class EtTrip {
		long id;
		String user, title, description, tags, date, location, mapType;
		int activity;
		boolean publico, closed;
		byte[] gpx;
		Gpx track;
		List<String> media = new ArrayList<String>();
	}

	private static final String PASS = "standin";
	private static final String XML = "text/xml; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";

	private final int httpPort, httpsPort;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> userIds = new ConcurrentHashMap<String, Integer>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final AtomicLong ids = new AtomicLong(1);
	/** Tracks stored by MapMyTracks, GPSies and Trainingstagebuch uploads, by id. */
	private final Map<Long, Gpx> stored = new ConcurrentHashMap<Long, Gpx>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<Long, EtTrip> trips = new ConcurrentHashMap<Long, EtTrip>();
	/**
	 * EveryTrail activity types, id to name, numbered as the app's own track types (res/values/arrays.xml), which
	 * the app takes for activity ids; a test may change them before the app asks.
	 */
	public final Map<Integer, String> activities = new ConcurrentSkipListMap<Integer, String>();

	public WebStandIn() {
		this(80, 443);
	}

	public WebStandIn(int httpPort, int httpsPort) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		String[] nombres = { "Walking", "Hiking", "Running", "Road cycling", "Mountain biking", "Driving", "Motorcycling", "Skiing" };
		for (int i = 0; i < nombres.length; i++) activities.put(i + 1, nombres[i]);
	}

	public static void main(String[] args) throws Exception {
		WebStandIn s = args.length >= 2 ? new WebStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1])) : new WebStandIn();
		for (int i = 2; i + 1 < args.length; i += 2) s.addUser(args[i], args[i + 1]);
		s.start();
		System.out.println("WebStandIn: http " + s.httpPort + ", https " + s.httpsPort + " (args: [httpPort httpsPort [user pass]...])");
	}

	public synchronized void start() throws Exception {
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "WebStandIn");
			t.setDaemon(true);
			return t;
		});
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpHandler handler = this::handle;
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", handler);
		http.setExecutor(executor);
		https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", handler);
		https.setExecutor(executor);
		http.start();
		https.start();
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (executor != null) executor.shutdownNow();
		http = null;
		https = null;
	}

	/** Registers a user for every service; other user/password pairs are refused. */
	public void addUser(String user, String pass) {
		users.put(user, pass);
		userIds.putIfAbsent(user, userIds.size() + 1);
	}

	/** EveryTrail user id of a registered user. */
	public int userId(String user) {
		return userIds.get(user);
	}

	/** Copy of the requests received so far, oldest first. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	public void clearRequests() {
		requests.clear();
	}

	private SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
			Request r = new Request(host, ex.getRequestMethod(), ex.getRequestURI().getPath());
			String q = ex.getRequestURI().getRawQuery();
			if (q != null) parseForm(q, "UTF-8", r);
			readBody(ex, r);
			String[] basic = basicAuth(ex);
			if (basic != null) r.user = basic[0];
			requests.add(r);
			if (host.equals("www.mapmytracks.com") && r.path.equals("/api/") && "upload_activity".equals(r.field("request"))) {
				mapMyTracks(ex, r, basic);
			} else if (host.equals("www.gpsies.com") && r.path.equals("/upload.do")) {
				gpsies(ex, r);
			} else if (host.equals("trainingstagebuch.org")) {
				trainingstagebuch(ex, r);
			} else if (host.equals("www.everytrail.com") && r.path.startsWith("/api/")) {
				everyTrail(ex, r, basic);
			} else if (host.equals("a.tile.openstreetmap.org") && "GetMap".equalsIgnoreCase(r.field("request"))) {
				// A real WMS GetMap answers with a rendered map of the bounding box, but this
				// reply is one flat colour at the requested size. Its hue is the hash of the
				// parsed BBOX numbers taken modulo 360, so the same box always gives the same
				// colour, and different boxes usually differ.
				send(ex, 200, "image/png", png(Integer.parseInt(r.field("width")), Integer.parseInt(r.field("height")),
						Math.floorMod(Arrays.hashCode(Arrays.stream(r.field("BBOX").split(",")).mapToDouble(Double::parseDouble).toArray()), 360)));
			} else if (host.endsWith("openstreetmap.org") || host.endsWith("opencyclemap.org")) {
				tile(ex, r);
			} else {
				send(ex, 404, TEXT, "Not found: " + host + r.path);
			}
		} catch (Exception e) {
			send(ex, 500, TEXT, e.toString());
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private boolean valid(String user, String pass) {
		return user != null && pass != null && pass.equals(users.get(user));
	}

	/** {user, pass} from an Authorization: Basic header, or null. */
	private static String[] basicAuth(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("Basic ")) return null;
		String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		int i = s.indexOf(':');
		return i < 0 ? null : new String[] { s.substring(0, i), s.substring(i + 1) };
	}

	// ---------------------------------------------------------------- MapMyTracks

	/** upload_activity, the only MapMyTracks call that this build sends. */
	private void mapMyTracks(HttpExchange ex, Request r, String[] basic) throws IOException {
		if (basic == null || !valid(basic[0], basic[1])) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"mapmytracks\"");
			send(ex, 401, XML, mmtReply("error", "<reason>unauthorised</reason>"));
			return;
		}
		Gpx g = r.field("gpx_file") == null ? null : parseGpx(r.field("gpx_file").getBytes(StandardCharsets.UTF_8));
		String error = r.field("activity") == null ? "missing activity" : g == null || g.pts.isEmpty() ? "missing or bad gpx_file" : null;
		String reply;
		if (error != null) {
			reply = mmtReply("error", "<reason>" + esc(error) + "</reason>");
		} else {
			long id = ids.getAndIncrement();
			stored.put(id, g);
			reply = mmtReply("success", "<activity_id>" + id + "</activity_id>");
		}
		send(ex, 200, XML, reply);
	}

	private static String mmtReply(String type, String rest) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><type>" + type + "</type>" + rest + "</message>";
	}

	// ---------------------------------------------------------------- GPSies

	private void gpsies(HttpExchange ex, Request r) throws IOException {
		// authenticateHash is base64("user|md5(password)")
		String user = null;
		try {
			String s = new String(Base64.getDecoder().decode(r.field("authenticateHash")), StandardCharsets.UTF_8);
			int i = s.lastIndexOf('|');
			String u = s.substring(0, i);
			if (users.containsKey(u) && md5(users.get(u)).equals(s.substring(i + 1))) user = u;
		} catch (Exception e) {
		}
		r.user = user;
		if (user == null) {
			send(ex, 401, TEXT, "ERROR: login failed");
			return;
		}
		byte[] f = r.files.get("formFile");
		Gpx g = f == null ? null : parseGpx(f);
		if (g == null || g.pts.isEmpty()) {
			send(ex, 400, TEXT, "ERROR: " + (f == null ? "missing formFile" : "not a GPX track"));
			return;
		}
		long id = ids.getAndIncrement();
		stored.put(id, g);
		send(ex, 200, TEXT, "OK: track " + id + " '" + r.field("filename") + "' stored, " + g.pts.size() + " points, "
				+ Math.round(g.length()) + " m, types " + r.fields.get("trackTypes"));
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	// ---------------------------------------------------------------- Trainingstagebuch

	private void trainingstagebuch(HttpExchange ex, Request r) throws IOException {
		if (r.path.equals("/login/sso")) {
			if (!valid(r.field("user"), r.field("pass"))) {
				send(ex, 401, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>login failed</error>");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, r.field("user"));
			r.user = r.field("user");
			send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sso><session>" + session + "</session></sso>");
		} else if (r.path.equals("/file/upload")) {
			String error = null;
			String sso = r.field("sso");
			byte[] f = r.files.get("file");
			Gpx g = f == null ? null : parseGpx(f);
			if (sso == null || !sessions.containsKey(sso)) error = "invalid session";
			else if (f == null) error = "missing file";
			else if (g == null || g.pts.isEmpty()) error = "not a GPX track";
			String x;
			if (error != null) {
				x = "<error>" + error + "</error>";
			} else {
				r.user = sessions.get(sso);
				long id = ids.getAndIncrement();
				stored.put(id, g);
				x = "<id>" + id + "</id><url-show>https://trainingstagebuch.org/file/show/" + id + "</url-show>";
			}
			send(ex, 200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upload>" + x + "</upload>");
		} else {
			send(ex, 404, TEXT, "Not found");
		}
	}

	// ---------------------------------------------------------------- EveryTrail

	private void everyTrail(HttpExchange ex, Request r, String[] basic) throws IOException {
		String op = r.path.substring("/api/".length());
		String user = basic != null && valid(basic[0], basic[1]) ? basic[0] : null;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (op.equals("activities")) {
			sb.append("<activities>");
			for (Map.Entry<Integer, String> e : activities.entrySet())
				sb.append("<activity id=\"").append(e.getKey()).append("\">").append(esc(e.getValue())).append("</activity>");
			sb.append("</activities>");
		} else if (op.equals("user/login")) {
			if (user == null) sb.append("<error>login failed</error>");
			else sb.append("<login><user_id>").append(userIds.get(user)).append("</user_id></login>");
		} else if (op.equals("trip/create") || op.equals("trip/gpx") || op.equals("trip/close") || op.equals("trip/media")) {
			String root = op.equals("trip/create") ? "trip_created" : op.equals("trip/gpx") ? "gpx_uploaded"
					: op.equals("trip/close") ? "trip_closed" : "media_uploaded";
			sb.append("<").append(root).append(">").append(tripStep(op, r, user)).append("</").append(root).append(">");
		} else if (op.equals("user/trips")) {
			if (user == null || !String.valueOf(userIds.get(user)).equals(r.field("user_id"))) {
				sb.append("<error>login failed or wrong user_id</error>");
			} else {
				List<EtTrip> l = new ArrayList<EtTrip>();
				for (EtTrip t : trips.values()) if (t.user.equals(user) && t.track != null) l.add(t);
				sb.append(tripList(l, num(r, "lat", 0), num(r, "lon", 0), (int) num(r, "limit", 20)));
			}
		} else if (op.equals("trip/search")) {
			sb.append(search(r));
		} else if (op.equals("trip/download")) {
			EtTrip t = trip(r);
			if (user == null || t == null || t.gpx == null || !(t.user.equals(user) || t.publico && t.closed)) {
				sb.append("<error>login failed or no such trip</error>");
			} else {
				send(ex, 200, "application/gpx+xml", t.gpx);
				return;
			}
		} else {
			send(ex, 404, TEXT, "Not found: " + r.path);
			return;
		}
		send(ex, 200, XML, sb.toString());
	}

	private EtTrip trip(Request r) {
		try {
			return trips.get(Long.parseLong(r.field("trip_id")));
		} catch (Exception e) {
			return null;
		}
	}

	/** Body of a trip step reply: trip_id (and url) or an error. */
	private String tripStep(String op, Request r, String user) {
		if (user == null) return "<error>login failed</error>";
		if (op.equals("trip/create")) {
			if (r.field("title") == null || r.field("title").isEmpty()) return "<error>missing title</error>";
			EtTrip t = new EtTrip();
			t.id = ids.getAndIncrement();
			t.user = user;
			t.title = r.field("title");
			t.description = r.field("description");
			t.tags = r.field("tags");
			t.date = r.field("date");
			t.location = r.field("location");
			t.mapType = r.field("map_type");
			t.activity = (int) num(r, "activity", 0);
			t.publico = "public".equals(r.field("privacy"));
			trips.put(t.id, t);
			return "<trip_id>" + t.id + "</trip_id>";
		}
		EtTrip t = trip(r);
		if (t == null || !t.user.equals(user)) return "<error>no such trip</error>";
		if (op.equals("trip/gpx")) {
			byte[] f = r.files.get("gpx");
			Gpx g = f == null ? null : parseGpx(f);
			if (g == null || g.pts.isEmpty()) return "<error>" + (f == null ? "missing gpx" : "not a GPX track") + "</error>";
			t.gpx = f;
			t.track = g;
		} else if (op.equals("trip/close")) {
			if (t.track == null) return "<error>trip has no GPX</error>";
			t.closed = true;
		} else {
			if (r.files.get("media") == null) return "<error>missing media</error>";
			t.media.add(r.fileNames.get("media"));
			return "<trip_id>" + t.id + "</trip_id><url>http://www.everytrail.com/media/" + t.id + "/" + t.media.size() + "/"
					+ esc(r.fileNames.get("media")) + "</url>";
		}
		return "<trip_id>" + t.id + "</trip_id>";
	}

	private String search(Request r) {
		String q = r.field("q") == null ? "" : r.field("q").toLowerCase(Locale.US);
		List<String> acts = new ArrayList<String>();
		if (r.field("activities") != null && !r.field("activities").isEmpty()) acts = Arrays.asList(r.field("activities").split(","));
		double lat = num(r, "lat", 0), lon = num(r, "lon", 0);
		double maxDist = num(r, "proximity", Double.MAX_VALUE) * 1609.344;
		List<EtTrip> l = new ArrayList<EtTrip>();
		for (EtTrip t : trips.values()) {
			if (!t.publico || !t.closed) continue;
			String texto = (t.title + " " + t.description + " " + t.tags).toLowerCase(Locale.US);
			double[] p0 = t.track.pts.get(0);
			if ((q.isEmpty() || texto.contains(q)) && (acts.isEmpty() || acts.contains("" + t.activity))
					&& dist(lat, lon, p0[0], p0[1]) <= maxDist && t.track.length() >= num(r, "min_length", 0)
					&& t.track.length() <= num(r, "max_length", Double.MAX_VALUE) && t.track.duration() >= num(r, "min_duration", 0)
					&& t.track.duration() <= num(r, "max_duration", Double.MAX_VALUE)) l.add(t);
		}
		return tripList(l, lat, lon, (int) num(r, "limit", 20));
	}

	/** The trips nearest to lat,lon first, at most limit. */
	private String tripList(List<EtTrip> l, final double lat, final double lon, int limit) {
		l.sort((a, b) -> Double.compare(dist(lat, lon, a.track.pts.get(0)[0], a.track.pts.get(0)[1]),
				dist(lat, lon, b.track.pts.get(0)[0], b.track.pts.get(0)[1])));
		StringBuilder sb = new StringBuilder("<trips>");
		for (EtTrip t : l.subList(0, Math.min(limit, l.size()))) {
			double[] p0 = t.track.pts.get(0);
			sb.append("<trip id=\"").append(t.id).append("\"><name>").append(esc(t.title)).append("</name><description>")
					.append(esc(t.description)).append("</description>");
			if (t.date != null) sb.append("<date>").append(esc(t.date)).append("</date>");
			sb.append("<activity>").append(t.activity).append("</activity><length>").append(t.track.length())
					.append("</length><duration>").append(t.track.duration()).append("</duration><tips>0</tips><location>")
					.append(esc(t.location)).append("</location><author>").append(esc(t.user))
					.append("</author><votes>0</votes><lat>").append(p0[0]).append("</lat><lon>").append(p0[1])
					.append("</lon></trip>");
		}
		return sb.append("</trips>").toString();
	}

	private static double num(Request r, String field, double def) {
		try {
			return Double.parseDouble(r.field(field));
		} catch (Exception e) {
			return def;
		}
	}

	// ---------------------------------------------------------------- tiles

	private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png");

	/** A 256x256 PNG, its colour taken from z/x/y. */
	private void tile(HttpExchange ex, Request r) throws IOException {
		Matcher m = TILE.matcher(r.path);
		if (!m.matches()) {
			send(ex, 404, TEXT, "Not a tile: " + r.path);
			return;
		}
		int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
		// Real OpenStreetMap tiles are map images, but here each tile is a flat colour with a dark
		// border. Its hue comes from the tile coordinates, for example z=1, x=2, y=3 gives (62 +
		// 51 + 7) % 360 = 120. The same tile address therefore always returns the same image.
		send(ex, 200, "image/png", png(256, 256, (x * 31 + y * 17 + z * 7) % 360));
	}

	/** A w x h PNG of the given hue (degrees), with a dark border. */
	private static byte[] png(int w, int h, int hue) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB(hue / 360f, 0.25f, 0.95f)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- parsing

	private static void readBody(HttpExchange ex, Request r) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || body.length == 0) return;
		String charset = param(type, "charset");
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), charset == null ? "UTF-8" : charset, r);
		} else if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, param(type, "boundary"), r);
		}
	}

	/** A parameter (e.g. charset, boundary, name) of a header value, unquoted, or null. */
	private static String param(String header, String name) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
				String v = p.substring(name.length() + 1).trim();
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static void parseForm(String s, String charset, Request r) throws IOException {
		for (String par : s.split("&")) {
			if (par.isEmpty()) continue;
			int i = par.indexOf('=');
			String k = i < 0 ? par : par.substring(0, i);
			String v = i < 0 ? "" : par.substring(i + 1);
			r.add(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int next = indexOf(body, delim, start);
			int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
			String name = null, filename = null, charset = "UTF-8";
			for (String h : new String(body, start, hdrEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = h.toLowerCase(Locale.US);
				if (lower.startsWith("content-disposition:")) {
					name = param(h.substring(20), "name");
					filename = param(h.substring(20), "filename");
				} else if (lower.startsWith("content-type:") && param(h.substring(13), "charset") != null) {
					charset = param(h.substring(13), "charset");
				}
			}
			byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, next - 2);
			if (name != null) {
				if (filename != null) {
					r.files.put(name, content);
					r.fileNames.put(name, filename);
				} else {
					r.add(name, new String(content, java.nio.charset.Charset.forName(charset)));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** The track points of a GPX file, or null if it is not XML. */
	static Gpx parseGpx(byte[] data) {
		final Gpx g = new Gpx();
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.newSAXParser().parse(new ByteArrayInputStream(data), new DefaultHandler() {
				StringBuilder sb = new StringBuilder();
				double[] p;

				public void startElement(String uri, String local, String qName, Attributes at) {
					sb.setLength(0);
					if (qName.equals("trkpt")) p = new double[] { Double.parseDouble(at.getValue("lat")), Double.parseDouble(at.getValue("lon")), 0, -1 };
				}

				public void characters(char[] ch, int s, int l) {
					sb.append(ch, s, l);
				}

				public void endElement(String uri, String local, String qName) {
					String t = sb.toString().trim();
					if (qName.equals("trkpt")) {
						g.pts.add(p);
						p = null;
					} else if (p != null && qName.equals("ele")) p[2] = Double.parseDouble(t);
					else if (p != null && qName.equals("time")) p[3] = time(t);
					else if (qName.equals("name") && g.name == null && p == null) g.name = t;
				}
			});
			return g;
		} catch (Exception e) {
			return null;
		}
	}

	private static double time(String s) {
		try {
			return Instant.parse(s).toEpochMilli();
		} catch (Exception e) {
		}
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (Exception e) {
		}
		try {
			return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Metres between two points (haversine). */
	static double dist(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
