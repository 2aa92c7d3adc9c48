// A stand-in for the TeamCity server (not TeamCity's code): the HTTP side, and the main class.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcServer;

/**
 * A plain stand-in for the TeamCity server, for the plug-in's client library (see stubs/PROTOCOL.md).
 * <ul>
 * <li>POST /RPC2: XML-RPC, methods TeamCity.*, HTTP Basic authentication (fault 401 when wrong).</li>
 * <li>POST /uploadChanges.html?userId=&amp;description=&amp;date=&amp;commitType=: stores a personal change, answers its id.</li>
 * <li>GET /downloadPatch.html?modId=&amp;personal=: the patch of a change (personal or not), header and diff.</li>
 * <li>GET /update/eclipse/...: the plug-in's update site, the files of the p2 repository in {@link #UPDATE_SITE}.</li>
 * <li>any other GET: a plain page naming what was asked.</li>
 * </ul>
 * Start it with {@code java standin.Server [port] [dataFile]}, or in-process with {@link #start(int, String)}.
 */
public class Server {
	public static final int DEFAULT_PORT = 8111;
	/** The plug-in's update site: the p2 repository of its feature at a higher build that the build makes (ide/assemble.sh). */
	public static final Path UPDATE_SITE = Paths.get("target/update-site").toAbsolutePath();

	private final State state;
	private final Runner runner;
	private final XmlRpcServer rpc;
	private final List<HttpServer> http = new ArrayList<>();
	private final ExecutorService pool;
	private final int port;

	private Server(int port, State state) throws IOException {
		this.state = state;
		this.runner = new Runner(state);
		this.rpc = new XmlRpcServer();
		rpc.addHandler("TeamCity", new Rpc(state, runner));
		this.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		try {
			HttpServer v4 = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
			http.add(v4);
			this.port = v4.getAddress().getPort();
			try {
				// "localhost" may resolve to ::1 first
				http.add(HttpServer.create(new InetSocketAddress(InetAddress.getByName("::1"), this.port), 50));
			} catch (IOException noIpv6) {
				// IPv4 only
			}
			state.rootUrl = "http://localhost:" + this.port + "/";
			for (HttpServer s : http) {
				s.createContext("/", this::handle);
				s.setExecutor(pool);
				s.start();
			}
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	/** Starts a server on localhost (port 0 = any free port) with the given data file (null = the shipped one). */
	public static Server start(int port, String dataFile) throws IOException {
		return new Server(port, State.load(dataFile));
	}

	public int getPort() {
		return port;
	}

	public String getUrl() {
		return "http://localhost:" + port + "/";
	}

	/** The server's state; synchronize on it to read or change it. */
	public State getState() {
		return state;
	}

	public void stop() {
		for (HttpServer s : http) {
			s.stop(0);
		}
		runner.stop();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String data = args.length > 1 ? args[1] : null;
		Server server = start(port, data);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("TeamCity stand-in server listening on " + server.getUrl() + " (data: "
				+ (data == null ? State.DEFAULT_DATA : data) + "); Ctrl-C stops it");
		Thread.currentThread().join();
	}

	// ---- HTTP ------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (path.endsWith("/RPC2") && method.equals("POST")) {
				String[] cred = credentials(ex);
				byte[] answer = rpc.execute(ex.getRequestBody(), cred == null ? null : cred[0], cred == null ? null : cred[1]);
				send(ex, 200, "text/xml", answer);
			} else if (path.endsWith("/uploadChanges.html") && method.equals("POST")) {
				upload(ex, query);
			} else if (path.endsWith("/downloadPatch.html") && method.equals("GET")) {
				download(ex, query);
			} else if (path.startsWith("/update/eclipse/") && (method.equals("GET") || method.equals("HEAD"))) {
				Path file = UPDATE_SITE.resolve(path.substring("/update/eclipse/".length())).normalize();
				if (file.startsWith(UPDATE_SITE) && Files.isRegularFile(file)) {
					send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
				} else {
					send(ex, 404, "text/plain", ("no " + path + " on the update site\n").getBytes(StandardCharsets.UTF_8));
				}
			} else if (method.equals("GET") || method.equals("HEAD")) {
				// Any other GET or HEAD gets this plain page listing the path and query, where
				// TeamCity would serve its web UI. So the viewModification.html link in a
				// downloaded patch lands here.
				String asked = ex.getRequestURI().getPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
				StringBuilder page = new StringBuilder("<html><head><title>TeamCity stand-in</title></head><body>\n")
						.append("<h1>TeamCity stand-in server</h1>\n<p>You asked for <code>").append(html(asked)).append("</code>:</p>\n<ul>\n")
						.append("<li>page: ").append(html(path)).append("</li>\n");
				for (Map.Entry<String, String> e : query.entrySet()) {
					page.append("<li>").append(html(e.getKey())).append(" = ").append(html(e.getValue())).append("</li>\n");
				}
				page.append("</ul>\n<p>This is a plain stand-in; it has no web pages.</p>\n</body></html>\n");
				send(ex, 200, "text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 405, "text/plain", ("method " + method + " not allowed on " + path + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=UTF-8", (String.valueOf(e) + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * The patch of a personal change. With credentials, they must be right; the plug-in's own upload sends none, so
	 * without them the userId parameter must name a known user.
	 */
	private void upload(HttpExchange ex, Map<String, String> query) throws IOException {
		State.User user;
		String[] cred = credentials(ex);
		if (cred != null) {
			user = state.authenticate(cred[0], cred[1]);
			if (user == null) {
				unauthorized(ex);
				return;
			}
		} else {
			synchronized (state) {
				user = state.users.get(parseLong(query.get("userId"), -1));
			}
			if (user == null) {
				unauthorized(ex);
				return;
			}
		}
		byte[] patch = readAll(ex.getRequestBody());
		long millis = parseLong(query.get("date"), System.currentTimeMillis());
		State.Change ch = state.addPersonalChange(user.id, query.get("description"), new Date(millis), query.get("commitType"), patch);
		send(ex, 200, "text/plain", String.valueOf(ch.id).getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange ex, Map<String, String> query) throws IOException {
		String[] cred = credentials(ex);
		if (cred == null || state.authenticate(cred[0], cred[1]) == null) {
			unauthorized(ex);
			return;
		}
		byte[] patch;
		synchronized (state) {
			State.Change ch = state.changes.get(parseLong(query.get("modId"), -1));
			patch = ch == null ? null : patchOf(ch);
		}
		if (patch == null) {
			send(ex, 404, "text/plain", ("no change with id " + query.get("modId") + "\n").getBytes(StandardCharsets.UTF_8));
		} else {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"change-" + query.get("modId") + ".patch\"");
			send(ex, 200, "application/octet-stream", patch);
		}
	}

	/** The patch of a change as PROTOCOL.md gives it: header (User, Date, Summary, TeamCity URL), then a whole-file diff. */
	private byte[] patchOf(State.Change ch) {
		State.User u = state.users.get(ch.userId);
		StringBuilder p = new StringBuilder("User: " + (u == null ? "" : u.username) + "\nDate: " + ch.date + "\nSummary: " + ch.description
				+ "\nTeamCity URL: " + state.rootUrl + "viewModification.html?modId=" + ch.id + "&personal=" + ch.personal + "\n\n");
		long v = parseLong(ch.version, -1);
		for (State.FileChange f : ch.files) {
			String[] before = new String(f.before, StandardCharsets.UTF_8).lines().toArray(String[]::new);
			String[] after = new String(f.after, StandardCharsets.UTF_8).lines().toArray(String[]::new);
			int nb = before.length, na = after.length;
			p.append("Index: ").append(f.path).append("\n===================================================================\n")
					.append("--- ").append(f.path).append("\t(revision ").append(v > 0 ? String.valueOf(v - 1) : "base").append(")\n")
					.append("+++ ").append(f.path).append("\t(revision ").append(ch.version).append(")\n")
					.append("@@ -").append(nb == 0 ? 0 : 1).append(',').append(nb).append(" +").append(na == 0 ? 0 : 1).append(',').append(na).append(" @@\n");
			for (int i = 0; i < nb; i++) p.append('-').append(before[i]).append('\n');
			for (int i = 0; i < na; i++) p.append('+').append(after[i]).append('\n');
		}
		return p.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void unauthorized(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TeamCity\"");
		send(ex, 401, "text/plain", "authentication required\n".getBytes(StandardCharsets.UTF_8));
	}

	/** user name and password of HTTP Basic authentication, or null. */
	private static String[] credentials(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = up.indexOf(':');
			return colon < 0 ? new String[] {up, ""} : new String[] {up.substring(0, colon), up.substring(colon + 1)};
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null) {
			return out;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static long parseLong(String s, long dflt) {
		try {
			return s == null ? dflt : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
