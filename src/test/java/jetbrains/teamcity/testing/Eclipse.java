/*
 * Starts a separate Eclipse process built from the assembled IDE, the plug-in and the test
 * classes, and talks to it over a loopback socket using Java serialization. The constructor writes
 * config.ini, optional preferences and a storage password into a per-name directory, launches Java
 * through the Equinox launcher (under xvfb-run when DISPLAY is unset), and waits for the agent
 * inside the IDE to connect back. run then sends a class name and reads event arrays until "done",
 * and close sends "exit" and waits for the process. shared keeps one such IDE for each JVM and
 * closes it from a shutdown hook.
 */
package jetbrains.teamcity.testing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The assembled Eclipse IDE (target/eclipse) started with the built plug-in (target/classes) and the test fragment
 * (target/test-classes) in it, under Xvfb where there is no display. Test classes run inside it through
 * {@link IdeAgent}.
 */
public class Eclipse {
	/**
	 * System properties passed to the IDE: the port to connect back to, and a flag set to true
	 * inside it.
	 */
	static final String PORT = "jetbrains.teamcity.test.port";
	static final String INSIDE = "jetbrains.teamcity.test.inside";

	/** One event of a test class run in the IDE: event, method (null for the class), failure. */
	public static class Event {
		public final String type;
		public final String method;
		public final Throwable failure;

		Event(String type, String method, Throwable failure) {
			this.type = type;
			this.method = method;
			this.failure = failure;
		}
	}

	/**
	 * Created lazily by shared and never replaced.
	 */
	private static Eclipse ourShared;

	private final Process myProcess;
	private final Socket mySocket;
	private final ObjectOutputStream myOut;
	private final ObjectInputStream myIn;
	private final File myLog;

	/** The IDE shared by the test classes of this JVM; it closes when the JVM ends. */
	public static synchronized Eclipse shared() throws Exception {
		// Synchronized, so concurrent callers start at most one shared IDE.
		if (ourShared == null) {
			ourShared = start("shared");
			// The hook closes the IDE when this JVM exits, so the Eclipse process does not outlive
			// the tests.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					ourShared.close();
				} catch (Exception e) {
					// ending anyway
				}
			}));
		}
		return ourShared;
	}

	public static Eclipse start(String name) throws Exception {
		return new Eclipse(name, null, true);
	}

	/** Starts the IDE again on the workspace and home that the last start of this name left. */
	public static Eclipse restart(String name) throws Exception {
		return new Eclipse(name, null, false);
	}

	/** Starts an IDE whose workspace already holds these preferences of the plug-in (lines of a .prefs file). */
	public static Eclipse start(String name, String pluginPreferences) throws Exception {
		return new Eclipse(name, pluginPreferences, true);
	}

	private Eclipse(String name, String pluginPreferences, boolean fresh) throws Exception {
		// The ide.dir property overrides the IDE location; root sits beside the IDE under
		// ide-test/<name>, so a restart with the same name finds the same workspace.
		File dist = new File(System.getProperty("ide.dir", "target/eclipse")).getAbsoluteFile();
		File root = new File(dist.getParentFile(), "ide-test/" + name);
		if (fresh) {
			// A fresh start wipes the earlier workspace, configuration and home; restart keeps
			// them.
			deleteTree(root);
		}
		File config = new File(root, "configuration");
		config.mkdirs();
		File plugins = new File(dist, "plugins");
		String[] jars = plugins.list();
		// Sorting makes the bundle list, and so config.ini, the same on every start.
		Arrays.sort(jars);
		List<String> bundles = new ArrayList<String>();
		String framework = null;
		String launcher = null;
		for (String jar : jars) {
			String ref = "reference:file:" + new File(plugins, jar).getPath();
			// The framework and launcher jars are not installed as bundles; they go into
			// osgi.framework and into the java -jar argument.
			if (jar.startsWith("org.eclipse.osgi-")) {
				framework = new File(plugins, jar).getPath();
			} else if (jar.startsWith("org.eclipse.equinox.launcher-")) {
				launcher = new File(plugins, jar).getPath();
			} else if (jar.startsWith("jetbrains.teamcity.core")) {
				// Packaged plug-in jars are skipped, because the plug-in is taken from
				// target/classes instead.
				continue;
			} else if (jar.startsWith("org.eclipse.equinox.common-") || jar.startsWith("org.apache.felix.scr-")
					|| jar.startsWith("org.eclipse.equinox.event-")) {
				// @2:start starts these at level 2, ahead of the default level 4; @start on
				// core.runtime starts it at the default level.
				bundles.add(ref + "@2:start");
			} else if (jar.startsWith("org.eclipse.core.runtime-")) {
				bundles.add(ref + "@start");
			} else {
				bundles.add(ref);
			}
		}
		File target = dist.getParentFile();
		bundles.add("reference:file:" + new File(target, "classes").getPath());
		bundles.add("reference:file:" + new File(target, "test-classes").getPath());
		// The starter bundle is marked @start so that its activator runs and launches the agent.
		bundles.add("reference:file:" + starter(new File(root, "starter")).getPath() + "@start");
		// osgi.configuration.cascaded=false stops this configuration from cascading to the
		// install's own configuration.
		String ini = "osgi.bundles=" + String.join(",", bundles) + "\n" + "osgi.bundles.defaultStartLevel=4\n"
				+ "osgi.framework=file:" + framework + "\n" + "eclipse.product=org.eclipse.platform.ide\n"
				+ "eclipse.application=org.eclipse.ui.ide.workbench\nosgi.configuration.cascaded=false\n";
		Files.write(new File(config, "config.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));

		if (pluginPreferences != null) {
			File settings = new File(root, "workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings");
			settings.mkdirs();
			Files.write(new File(settings, "jetbrains.teamcity.core.prefs").toPath(), pluginPreferences.getBytes(StandardCharsets.UTF_8));
		}
		// the master password of the secure storage (in the home), so that it asks none
		File password = new File(root, "secure-storage-password");
		// The file is passed to -eclipse.password in the command below.
		Files.write(password.toPath(), "test".getBytes(StandardCharsets.UTF_8));
		// Port 0 picks a free port on loopback; a backlog of 1 is enough because only the agent
		// connects.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		List<String> command = new ArrayList<String>();
		// Without a display, xvfb-run -a provides a virtual X server on a free display number.
		if (System.getenv("DISPLAY") == null) {
			command.addAll(Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24"));
		}
		// user.home points at root, so the IDE's home data, such as the secure storage, stays in
		// the test directory; -clean drops cached bundle state from the previous start.
		command.addAll(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-D" + PORT + "=" + server.getLocalPort(), "-D" + INSIDE + "=true", "-Duser.home=" + root.getPath(),
				"-jar", launcher, "-install", dist.toURI().toString(), "-configuration", config.toURI().toString(), "-data",
				new File(root, "workspace").getPath(), "-nosplash", "-consoleLog", "-clean", "-eclipse.password", password.getPath()));
		myLog = new File(root, "ide.log");
		// All of the IDE's output goes to ide.log, which is quoted in the errors.
		myProcess = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(myLog).start();
		// accept times out every second so the loop can notice a dead process or the three-minute
		// deadline.
		server.setSoTimeout(1000);
		Socket socket = null;
		long deadline = System.currentTimeMillis() + 180000;
		while (socket == null) {
			try {
				socket = server.accept();
			} catch (java.net.SocketTimeoutException e) {
				if (!myProcess.isAlive() || System.currentTimeMillis() > deadline) {
					server.close();
					// Descendants are killed as well, since under xvfb-run the Java process is a
					// child of the process started here.
					myProcess.descendants().forEach(ProcessHandle::destroyForcibly);
					myProcess.destroyForcibly();
					throw new IllegalStateException("The IDE did not start; its log:\n" + log());
				}
			}
		}
		server.close();
		mySocket = socket;
		// The output stream is created and flushed before the input stream, because
		// ObjectInputStream's constructor blocks until the peer's header arrives; if both sides
		// opened input first, each would wait forever.
		myOut = new ObjectOutputStream(socket.getOutputStream());
		myOut.flush();
		myIn = new ObjectInputStream(socket.getInputStream());
	}

	/** The bundle that starts the agent: a manifest and {@link AgentStarter}. */
	private static File starter(File dir) throws IOException {
		// Copies the AgentStarter class file, found as a resource of this class loader, into dir
		// as the starter bundle's only class.
		String path = AgentStarter.class.getName().replace('.', '/') + ".class";
		File classFile = new File(dir, path);
		classFile.getParentFile().mkdirs();
		try (java.io.InputStream in = AgentStarter.class.getClassLoader().getResourceAsStream(path)) {
			Files.copy(in, classFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		new File(dir, "META-INF").mkdirs();
		// Bundle-Activator runs AgentStarter when the bundle starts, and the imports cover what it
		// uses: PlatformUI, the OSGi framework and the job manager.
		String manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: jetbrains.teamcity.core.teststarter\n"
				+ "Bundle-Version: 1.0.0\nBundle-Activator: " + AgentStarter.class.getName() + "\nRequire-Bundle: org.eclipse.ui\nImport-Package: org.osgi.framework, org.eclipse.core.runtime.jobs\n";
		Files.write(new File(dir, "META-INF/MANIFEST.MF").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	public String log() {
		try {
			return new String(Files.readAllBytes(myLog.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return e.toString();
		}
	}

	/** Runs a test class inside the IDE and returns its events. */
	public synchronized List<Event> run(Class<?> testClass) throws Exception {
		// A request is just the test class's name; the IDE loads the class and runs it.
		myOut.writeObject(testClass.getName());
		myOut.flush();
		List<Event> events = new ArrayList<Event>();
		while (true) {
			Object[] message;
			try {
				// Each message is an array of type, method, serialized failure and failure text,
				// until one arrives whose first element is "done".
				message = (Object[]) myIn.readObject();
			} catch (IOException e) {
				// An IOException, end of stream included, means the IDE process ended or closed
				// the socket.
				throw new IllegalStateException("The IDE went away; its log:\n" + log(), e);
			}
			if ("done".equals(message[0])) {
				return events;
			}
			events.add(new Event((String) message[0], (String) message[1], failure((byte[]) message[2], (String) message[3])));
		}
	}

	private static Throwable failure(byte[] serialized, String text) {
		if (serialized != null) {
			try {
				// Rebuilds the failure from its serialized bytes; if it cannot be read here, the
				// text is wrapped in an AssertionError instead.
				return (Throwable) new ObjectInputStream(new ByteArrayInputStream(serialized)).readObject();
			} catch (Exception e) {
				// fall back to the text
			}
		}
		// With neither bytes nor text, the event carries no failure.
		return text == null ? null : new AssertionError(text);
	}

	/** Asks the workbench to close and returns the IDE's exit code. */
	public synchronized int close() throws Exception {
		try {
			// The IDE is asked to exit and is given 20 seconds to do so.
			myOut.writeObject("exit");
			myOut.flush();
			if (!myProcess.waitFor(20, TimeUnit.SECONDS)) {
				throw new IllegalStateException("The IDE did not close; its log:\n" + log());
			}
			return myProcess.exitValue();
		} finally {
			// Whatever the outcome, the socket is closed and the whole process tree is killed.
			mySocket.close();
			myProcess.descendants().forEach(ProcessHandle::destroyForcibly);
			myProcess.destroyForcibly();
		}
	}

	private static void deleteTree(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there; each directory is deleted after its children.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
