// A stand-in for the TeamCity server (not TeamCity's code): the server's state, loaded from the plain data file.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the stand-in knows: what the data file says, and what the IDE asked for since.
 * Callers synchronize on the State object when they read or change it.
 */
public class State {
	public static final String DEFAULT_DATA = "standin/standin-data.txt";

	public static class User {
		public long id;
		public String username, password, name, email;
		public final Set<String> watched = new LinkedHashSet<>();
	}

	public static class Project {
		public String id, name, description = "";
	}

	public static class Test {
		public long nameId;
		public String name, message = "", stacktrace = "", stdout = "", stderr = "";
		public boolean newFailure = true;

		Test copy() {
			Test t = new Test();
			t.nameId = nameId; t.name = name; t.message = message; t.stacktrace = stacktrace;
			t.stdout = stdout; t.stderr = stderr; t.newFailure = newFailure;
			return t;
		}
	}

	/** A build configuration (build type). */
	public static class Config {
		public String id, name, projectId, description = "", vcsRoot = "", outcome = "SUCCESS";
		public boolean paused;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final List<String> log = new ArrayList<>();
		public final List<Test> tests = new ArrayList<>();
		public final List<String> compilationErrors = new ArrayList<>();
		public int nextNumber = 1;
	}

	public static class Agent {
		public int id;
		public String name;
		public boolean connected = true, enabled = true;
		/** configurations it can run; empty = all */
		public final Set<String> configs = new LinkedHashSet<>();
		public Long runningBuild;

		public boolean canRun(String configId) {
			return connected && enabled && (configs.isEmpty() || configs.contains(configId));
		}
	}

	public static class Build {
		public long id;
		public String configId, number, triggeredBy = "";
		/** SUCCESS, FAILURE or ERROR; while running, how it goes so far */
		public String status = "SUCCESS", statusText = "";
		public Date queued, started, finished;
		public Integer agentId, requestedAgentId;
		public boolean personal, onTop;
		public int logEmitted;
		public long ownerId, personalChangeId;
		public String canceledBy, canceledComment;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final List<String> log = new ArrayList<>();
		public final List<Test> tests = new ArrayList<>();
		public final List<String> compilationErrors = new ArrayList<>();
		public final List<Long> changeIds = new ArrayList<>();
		/** what the running build will end with */
		public String outcome;

		public boolean isFinished() {
			return finished != null;
		}
	}

	public static class FileChange {
		/** ADDED, CHANGED, REMOVED, DIRECTORY_ADDED, DIRECTORY_CHANGED, DIRECTORY_REMOVED */
		public String type = "CHANGED", path;
		public byte[] before = new byte[0], after = new byte[0];
	}

	/** A change (VCS modification), or a personal change uploaded by the IDE. */
	public static class Change {
		public long id, userId;
		public boolean personal;
		public Date date;
		public String description = "", version = "", vcsName = "svn";
		public final List<FileChange> files = new ArrayList<>();
		public final Set<String> configIds = new LinkedHashSet<>();
		// personal changes only
		public byte[] patch;
		/** the commitType parameter of the upload: none, ifSuccessful, ifNoNewFailures */
		public String commitType = "none";
		/** the commit status the IDE reported (NORMAL, FAILURE, ...), or null */
		public String commitStatus;
		/** PENDING, RUNNING_SUCCESSFULY, RUNNING_FAILED, CHECKED, FAILED, CANCELED */
		public String changeStatus = "PENDING";
		/** UNDECIDED until the builds end, then COMMIT or DO_NOT_COMMIT */
		public String decision = "UNDECIDED";
	}

	/** An investigation of a configuration (configId), or of a test in a project (projectId, testName). */
	public static class Investigation {
		public String configId, projectId, testName;
		public long userId, reporterId;
		/** NONE, TAKEN, FIXED, GIVEN_UP */
		public String state = "TAKEN", comment = "", removeMethod = "MANUALLY";
		public Date date = new Date();
	}

	public static class Event {
		public long id, userId, buildId;
		/** BUILD_STARTED, BUILD_FAILING, BUILD_FAILED, BUILD_SUCCESSFUL, RESPONSIBILITY_CHANGES, ... */
		public String type, message, configId, projectId;
		public boolean personal, important;
		public Date date = new Date();
	}

	public String minPluginBuild = "0", serverBuild = "99999";
	public int buildSeconds = 4;
	public final Map<Long, User> users = new LinkedHashMap<>();
	public final Map<String, Project> projects = new LinkedHashMap<>();
	public final Map<String, Config> configs = new LinkedHashMap<>();
	public final Map<Integer, Agent> agents = new LinkedHashMap<>();
	public final Map<Long, Build> builds = new LinkedHashMap<>();
	public final Map<Long, Change> changes = new LinkedHashMap<>();
	public final List<Investigation> investigations = new ArrayList<>();
	public final List<Event> events = new ArrayList<>();
	/** the root URL of the running server, for links */
	public String rootUrl = "http://localhost:8111/";
	private final Map<String, Long> testNameIds = new LinkedHashMap<>();
	private long nextBuildId = 1, nextChangeId = 1, nextEventId = 1;

	// ---- loading ------------------------------------------------------------------------

	/** Loads a data file: the path given (file system, else class path), or the shipped one when null. */
	public static State load(String path) throws IOException {
		// Nothing is ever written back to the data file, so uploaded changes, builds and events
		// last only as long as the process. TeamCity, by contrast, keeps them in its database.
		String name = path == null ? DEFAULT_DATA : path;
		InputStream in = null;
		File file = new File(name);
		if (file.isFile()) {
			in = new FileInputStream(file);
		} else {
			in = State.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
			if (in == null && path == null) {
				// run from the source tree without the data file on the class path
				for (String guess : new String[] {"stubs/server/" + DEFAULT_DATA, "server/" + DEFAULT_DATA}) {
					if (new File(guess).isFile()) {
						in = new FileInputStream(guess);
						break;
					}
				}
			}
		}
		if (in == null) {
			throw new IOException("stand-in data file not found: " + name + " (give its path as the second argument)");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			State s = new State();
			s.parse(r);
			return s;
		}
	}

	private void parse(BufferedReader r) throws IOException {
		String kind = null, id = null;
		List<String[]> pairs = new ArrayList<>();
		String line;
		int lineNo = 0;
		while ((line = r.readLine()) != null) {
			lineNo++;
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			if (t.startsWith("[") && t.endsWith("]")) {
				if (kind != null) {
					section(kind, id, pairs);
				}
				String[] head = t.substring(1, t.length() - 1).trim().split("\\s+", 2);
				kind = head[0];
				id = head.length > 1 ? head[1].trim() : null;
				pairs = new ArrayList<>();
				continue;
			}
			int eq = t.indexOf('=');
			if (eq < 0 || kind == null) {
				throw new IOException("data file line " + lineNo + ": expected [section] or key = value: " + t);
			}
			pairs.add(new String[] {t.substring(0, eq).trim(), unescape(t.substring(eq + 1).trim())});
		}
		if (kind != null) {
			section(kind, id, pairs);
		}
		for (Build b : builds.values()) {
			Config c = configs.get(b.configId);
			if (c == null) {
				throw new IOException("build " + b.id + ": unknown configuration " + b.configId);
			}
			try {
				c.nextNumber = Math.max(c.nextNumber, Integer.parseInt(b.number) + 1);
			} catch (NumberFormatException ignored) {
				// a build number that is not a number
			}
		}
		for (Config c : configs.values()) {
			if (!projects.containsKey(c.projectId)) {
				throw new IOException("configuration " + c.id + ": unknown project " + c.projectId);
			}
		}
	}

	private void section(String kind, String id, List<String[]> pairs) throws IOException {
		switch (kind) {
			case "server": {
				for (String[] p : pairs) {
					switch (p[0]) {
						case "minPluginBuild": minPluginBuild = p[1]; break;
						case "serverBuild": serverBuild = p[1]; break;
						case "buildSeconds": buildSeconds = Integer.parseInt(p[1]); break;
						default: unknown(kind, p);
					}
				}
				break;
			}
			case "user": {
				User u = new User();
				u.id = Long.parseLong(id);
				for (String[] p : pairs) {
					switch (p[0]) {
						case "username": u.username = p[1]; break;
						case "password": u.password = p[1]; break;
						case "name": u.name = p[1]; break;
						case "email": u.email = p[1]; break;
						case "watch": u.watched.addAll(words(p[1])); break;
						default: unknown(kind, p);
					}
				}
				if (u.username == null) {
					u.username = id;
				}
				if (u.name == null) {
					u.name = u.username;
				}
				users.put(u.id, u);
				break;
			}
			case "project": {
				Project pr = new Project();
				pr.id = id;
				pr.name = id;
				for (String[] p : pairs) {
					switch (p[0]) {
						case "name": pr.name = p[1]; break;
						case "description": pr.description = p[1]; break;
						default: unknown(kind, p);
					}
				}
				projects.put(pr.id, pr);
				break;
			}
			case "buildType": {
				Config c = new Config();
				c.id = id;
				c.name = id;
				Test last = null;
				for (String[] p : pairs) {
					if (p[0].startsWith("test.")) {
						testDetail(last, kind + " " + id, p);
						continue;
					}
					switch (p[0]) {
						case "name": c.name = p[1]; break;
						case "project": c.projectId = p[1]; break;
						case "description": c.description = p[1]; break;
						case "vcsRoot": c.vcsRoot = p[1]; break;
						case "outcome": c.outcome = outcome(p[1]); break;
						case "paused": c.paused = Boolean.parseBoolean(p[1]); break;
						case "param": param(c.params, p[1]); break;
						case "log": c.log.add(p[1]); break;
						case "test": c.tests.add(last = test(p[1])); break;
						case "compilationError": c.compilationErrors.add(p[1]); break;
						default: unknown(kind, p);
					}
				}
				configs.put(c.id, c);
				break;
			}
			case "agent": {
				Agent a = new Agent();
				a.id = Integer.parseInt(id);
				a.name = "agent-" + id;
				for (String[] p : pairs) {
					switch (p[0]) {
						case "name": a.name = p[1]; break;
						case "connected": a.connected = Boolean.parseBoolean(p[1]); break;
						case "enabled": a.enabled = Boolean.parseBoolean(p[1]); break;
						case "buildTypes": a.configs.addAll(words(p[1])); break;
						default: unknown(kind, p);
					}
				}
				agents.put(a.id, a);
				break;
			}
			case "build": {
				Build b = new Build();
				b.id = Long.parseLong(id);
				nextBuildId = Math.max(nextBuildId, b.id + 1);
				b.number = id;
				Test last = null;
				for (String[] p : pairs) {
					if (p[0].startsWith("test.")) {
						testDetail(last, kind + " " + id, p);
						continue;
					}
					switch (p[0]) {
						case "buildType": b.configId = p[1]; break;
						case "number": b.number = p[1]; break;
						case "status": b.status = outcome(p[1]); break;
						case "statusText": b.statusText = p[1]; break;
						case "agent": b.agentId = Integer.valueOf(p[1]); break;
						case "started": b.started = date(p[1]); break;
						case "finished": b.finished = date(p[1]); break;
						case "triggeredBy": b.triggeredBy = p[1]; break;
						case "canceledBy": b.canceledBy = p[1]; break;
						case "canceledComment": b.canceledComment = p[1]; break;
						case "param": param(b.params, p[1]); break;
						case "log": b.log.add(p[1]); break;
						case "test": b.tests.add(last = test(p[1])); break;
						case "compilationError": b.compilationErrors.add(p[1]); break;
						case "changes": for (String w : words(p[1])) b.changeIds.add(Long.valueOf(w)); break;
						default: unknown(kind, p);
					}
				}
				if (b.started == null) {
					b.started = new Date(System.currentTimeMillis() - 3600_000L);
				}
				if (b.finished == null) {
					b.finished = new Date(b.started.getTime() + 60_000L);
				}
				b.queued = b.started;
				builds.put(b.id, b);
				break;
			}
			case "change": {
				Change ch = new Change();
				ch.id = Long.parseLong(id);
				nextChangeId = Math.max(nextChangeId, ch.id + 1);
				ch.date = new Date();
				FileChange last = null;
				for (String[] p : pairs) {
					switch (p[0]) {
						case "user": ch.userId = userByName(p[1], "change " + id).id; break;
						case "date": ch.date = date(p[1]); break;
						case "description": ch.description = p[1]; break;
						case "version": ch.version = p[1]; break;
						case "vcs": ch.vcsName = p[1]; break;
						case "buildTypes": ch.configIds.addAll(words(p[1])); break;
						case "file": {
							last = new FileChange();
							String[] w = p[1].split("\\s+", 2);
							if (w.length == 2) {
								last.type = w[0];
								last.path = w[1];
							} else {
								last.path = w[0];
							}
							ch.files.add(last);
							break;
						}
						case "before":
						case "after": {
							if (last == null) {
								throw new IOException("change " + id + ": " + p[0] + " before any file");
							}
							byte[] bytes = p[1].getBytes(StandardCharsets.UTF_8);
							if (p[0].equals("before")) last.before = bytes; else last.after = bytes;
							break;
						}
						default: unknown(kind, p);
					}
				}
				changes.put(ch.id, ch);
				break;
			}
			case "investigation": {
				Investigation inv = new Investigation();
				for (String[] p : pairs) {
					switch (p[0]) {
						case "buildType": inv.configId = p[1]; break;
						case "project": inv.projectId = p[1]; break;
						case "test": inv.testName = p[1]; break;
						case "user": inv.userId = userByName(p[1], "investigation").id; break;
						case "reporter": inv.reporterId = userByName(p[1], "investigation").id; break;
						case "state": inv.state = p[1].toUpperCase(); break;
						case "comment": inv.comment = p[1]; break;
						case "removeMethod": inv.removeMethod = p[1].toUpperCase(); break;
						case "date": inv.date = date(p[1]); break;
						default: unknown(kind, p);
					}
				}
				if (inv.testName != null) {
					if (inv.projectId == null && configs.containsKey(inv.configId)) {
						inv.projectId = configs.get(inv.configId).projectId;
					}
					inv.configId = null;
					if (!projects.containsKey(inv.projectId)) {
						throw new IOException("investigation of test " + inv.testName + ": unknown project " + inv.projectId);
					}
				} else if (!configs.containsKey(inv.configId)) {
					throw new IOException("investigation: unknown build configuration " + inv.configId + " (configurations come first)");
				}
				investigations.add(inv);
				break;
			}
			default:
				throw new IOException("data file: unknown section [" + kind + "]");
		}
	}

	private static void unknown(String kind, String[] p) throws IOException {
		throw new IOException("data file: unknown key in [" + kind + "]: " + p[0]);
	}

	private Test test(String value) {
		// name | message | stack trace
		String[] f = value.split("\\s*\\|\\s*", 3);
		Test t = new Test();
		t.name = f[0];
		t.nameId = testNameIds.computeIfAbsent(t.name, n -> (long) testNameIds.size() + 1);
		t.message = f.length > 1 ? f[1] : "";
		t.stacktrace = f.length > 2 ? f[2] : t.message;
		return t;
	}

	private static void testDetail(Test t, String where, String[] p) throws IOException {
		if (t == null) {
			throw new IOException(where + ": " + p[0] + " before any test");
		}
		switch (p[0]) {
			case "test.stdout": t.stdout = p[1]; break;
			case "test.stderr": t.stderr = p[1]; break;
			case "test.new": t.newFailure = Boolean.parseBoolean(p[1]); break;
			default: throw new IOException(where + ": unknown key " + p[0]);
		}
	}

	private static void param(Map<String, String> params, String value) {
		int eq = value.indexOf('=');
		if (eq < 0) {
			params.put(value, "");
		} else {
			params.put(value.substring(0, eq).trim(), value.substring(eq + 1).trim());
		}
	}

	private static String outcome(String value) throws IOException {
		String v = value.toUpperCase();
		if (v.equals("SUCCESS") || v.equals("FAILURE") || v.equals("ERROR")) {
			return v;
		}
		throw new IOException("data file: outcome/status must be SUCCESS, FAILURE or ERROR: " + value);
	}

	private static List<String> words(String value) {
		List<String> out = new ArrayList<>();
		for (String w : value.split("[\\s,]+")) {
			if (!w.isEmpty()) {
				out.add(w);
			}
		}
		return out;
	}

	/** "yyyy-MM-dd HH:mm", "now", or relative to now: "-90m", "-3h", "-2d". */
	static Date date(String value) throws IOException {
		String v = value.trim();
		if (v.equals("now")) {
			return new Date();
		}
		if (v.matches("-\\d+[mhd]")) {
			long n = Long.parseLong(v.substring(1, v.length() - 1));
			char unit = v.charAt(v.length() - 1);
			long ms = unit == 'm' ? 60_000L : unit == 'h' ? 3600_000L : 86400_000L;
			return new Date(System.currentTimeMillis() - n * ms);
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(v);
		} catch (ParseException e) {
			throw new IOException("data file: bad date " + value + " (yyyy-MM-dd HH:mm, now, -90m, -3h, -2d)");
		}
	}

	static String unescape(String v) {
		if (v.indexOf('\\') < 0) {
			return v;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\' && i + 1 < v.length()) {
				char n = v.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private User userByName(String name, String where) throws IOException {
		User u = findUser(name);
		if (u == null) {
			throw new IOException("data file: " + where + ": unknown user " + name + " (users come first)");
		}
		return u;
	}

	// ---- queries --------------------------------------------------------------------------

	public synchronized User findUser(String username) {
		for (User u : users.values()) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User authenticate(String username, String password) {
		User u = username == null ? null : findUser(username);
		return u != null && u.password != null && u.password.equals(password) ? u : null;
	}

	/** The configurations whose VCS root matches one of the given locations of local resources. */
	public synchronized List<String> suitableConfigs(List<String> paths) {
		List<String> out = new ArrayList<>();
		for (Config c : configs.values()) {
			String root = trimSlash(c.vcsRoot);
			if (root.isEmpty()) {
				continue;
			}
			for (String path : paths) {
				String p = trimSlash(path);
				if (!p.isEmpty() && (p.contains(root) || root.contains(p))) {
					out.add(c.id);
					break;
				}
			}
		}
		return out;
	}

	private static String trimSlash(String s) {
		String t = s == null ? "" : s.trim();
		while (t.endsWith("/")) {
			t = t.substring(0, t.length() - 1);
		}
		return t;
	}

	/** Builds of a configuration, newest first. */
	public synchronized List<Build> buildsOf(String configId) {
		List<Build> out = new ArrayList<>();
		for (Build b : builds.values()) {
			if (b.configId.equals(configId)) {
				out.add(0, b);
			}
		}
		return out;
	}

	/** The newest finished non-personal build of a configuration, or null. */
	public synchronized Build lastFinished(String configId, boolean successfulOnly) {
		for (Build b : buildsOf(configId)) {
			if (b.isFinished() && !b.personal && b.canceledBy == null && (!successfulOnly || b.status.equals("SUCCESS"))) {
				return b;
			}
		}
		return null;
	}

	/** The investigation of a configuration (testName null), or of a test in a project (configId null), or null. */
	public synchronized Investigation investigationOf(String configId, String projectId, String testName) {
		for (Investigation inv : investigations) {
			if (testName == null ? configId != null && configId.equals(inv.configId)
					: testName.equals(inv.testName) && projectId != null && projectId.equals(inv.projectId)) {
				return inv;
			}
		}
		return null;
	}

	/** The users who committed changes that went into a project's configurations. */
	public synchronized List<User> committers(String projectId) {
		Set<Long> ids = new LinkedHashSet<>();
		for (Change ch : changes.values()) {
			if (ch.personal) {
				continue;
			}
			for (String cid : ch.configIds) {
				Config c = configs.get(cid);
				if (c != null && c.projectId.equals(projectId)) {
					ids.add(ch.userId);
				}
			}
		}
		List<User> out = new ArrayList<>();
		for (Long id : ids) {
			out.add(users.get(id));
		}
		return out;
	}

	/** The events for a user newer than the given id. */
	public synchronized List<Event> eventsFor(long userId, long afterId) {
		List<Event> out = new ArrayList<>();
		for (Event e : events) {
			if (e.userId == userId && e.id > afterId) {
				out.add(e);
			}
		}
		return out;
	}

	// ---- changes --------------------------------------------------------------------------

	public synchronized long nextBuildId() {
		return nextBuildId++;
	}

	/** Stores an uploaded personal change and answers its id. */
	public synchronized Change addPersonalChange(long userId, String description, Date date, String commitType, byte[] patch) {
		Change ch = new Change();
		ch.id = nextChangeId++;
		ch.personal = true;
		ch.userId = userId;
		ch.description = description == null ? "" : description;
		ch.date = date == null ? new Date() : date;
		ch.commitType = commitType == null || commitType.isEmpty() ? "none" : commitType;
		ch.patch = patch;
		ch.version = "personal-" + ch.id;
		ch.files.addAll(patchFiles(patch));
		changes.put(ch.id, ch);
		return ch;
	}

	/**
	 * The files a patch touches, when it is a unified diff ("Index:", "---", "+++", hunks); their contents before and
	 * after are what the hunks show. Any other patch format gives no files.
	 */
	static List<FileChange> patchFiles(byte[] patch) {
		List<FileChange> out = new ArrayList<>();
		if (patch == null) {
			return out;
		}
		FileChange f = null;
		StringBuilder before = null, after = null;
		String oldPath = null;
		for (String line : new String(patch, StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.startsWith("--- ")) {
				oldPath = diffPath(line);
			} else if (line.startsWith("+++ ") && oldPath != null) {
				if (f != null) {
					f.before = before.toString().getBytes(StandardCharsets.UTF_8);
					f.after = after.toString().getBytes(StandardCharsets.UTF_8);
				}
				String newPath = diffPath(line);
				f = new FileChange();
				f.type = oldPath.equals("/dev/null") ? "ADDED" : newPath.equals("/dev/null") ? "REMOVED" : "CHANGED";
				f.path = newPath.equals("/dev/null") ? oldPath : newPath;
				before = new StringBuilder();
				after = new StringBuilder();
				out.add(f);
				oldPath = null;
			} else if (f != null && !line.startsWith("@@") && !line.startsWith("Index:") && !line.startsWith("====")
					&& !line.startsWith("\\")) {
				if (line.startsWith("-")) {
					before.append(line.substring(1)).append('\n');
				} else if (line.startsWith("+")) {
					after.append(line.substring(1)).append('\n');
				} else {
					String ctx = line.startsWith(" ") ? line.substring(1) : line;
					before.append(ctx).append('\n');
					after.append(ctx).append('\n');
				}
			}
		}
		if (f != null) {
			f.before = before.toString().getBytes(StandardCharsets.UTF_8);
			f.after = after.toString().getBytes(StandardCharsets.UTF_8);
		}
		return out;
	}

	private static String diffPath(String line) {
		String p = line.substring(4);
		int tab = p.indexOf('\t');
		if (tab >= 0) {
			p = p.substring(0, tab);
		}
		p = p.trim();
		return p.startsWith("a/") || p.startsWith("b/") ? p.substring(2) : p;
	}

	/** Records an event for the users watching the configuration, and for the owner of a personal build. */
	public synchronized void event(String type, Build b, String message, boolean important) {
		Config c = configs.get(b.configId);
		Set<Long> to = new LinkedHashSet<>();
		if (b.personal) {
			to.add(b.ownerId);
		} else {
			for (User u : users.values()) {
				if (u.watched.contains(b.configId)) {
					to.add(u.id);
				}
			}
		}
		for (Long uid : to) {
			Event e = new Event();
			e.id = nextEventId++;
			e.userId = uid;
			e.type = type;
			e.buildId = b.id;
			e.configId = b.configId;
			e.projectId = c == null ? null : c.projectId;
			e.personal = b.personal;
			e.important = important;
			e.message = message;
			events.add(e);
		}
	}

	/** Records an investigation event for the given users. */
	public synchronized void investigationEvent(Set<Long> to, String type, String configId, String message) {
		Config c = configs.get(configId);
		for (Long uid : to) {
			Event e = new Event();
			e.id = nextEventId++;
			e.userId = uid;
			e.type = type;
			e.configId = configId;
			e.projectId = c == null ? null : c.projectId;
			e.message = message;
			e.important = true;
			events.add(e);
		}
	}
}
