/*
 * Launches a separately assembled IDE, runs one nested test class inside it, then checks the
 * reported events and the exit code. InIde checks that the bundle is active with its preference
 * defaults; Remember saves a login and reads the preference file on disk; Restored waits for that
 * login to come back after a restart. rememberedLoginIsRestoredAtStart chains the last two against
 * a server started for the test, so the restarted IDE must find what the first run flushed to
 * disk.
 */
package jetbrains.teamcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jetbrains.buildServer.TeamCityState;
import jetbrains.teamcity.testing.Eclipse;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;
import org.osgi.framework.Bundle;

import standin.Server;

/** The assembled IDE starts with the plug-in active and its preference defaults, and closes. */
public class StartTest {

	/** Runs inside the IDE. */
	public static class InIde {
		@Test
		public void pluginIsActiveWithItsDefaults() {
			Bundle bundle = Platform.getBundle("jetbrains.teamcity.core");
			assertNotNull(bundle);
			assertNotNull(Activator.getDefault());
			assertEquals(Bundle.ACTIVE, bundle.getState());
			// Expected defaults: the first server URL and an update interval of 10.
			assertEquals("http://localhost:8111/", Activator.getDefault().getPreferenceStore().getString("url.0"));
			assertEquals(10, Activator.getDefault().getPreferenceStore().getInt("jetbrains.teamcity.update.interval"));
		}
	}

	/** Runs inside the IDE: remembers jdoe's login at the server last used (url.0). */
	public static class Remember {
		@Test
		public void passwordIsNotStoredInClearText() throws Exception {
			Activator activator = Activator.getDefault();
			activator.saveLoginSettings(new EclipseIDESettings("jdoe", "secret", activator.getPreferenceStore().getString("url.0"),
					activator.getConnectionParams(), activator.getProxyService()));
			// Flushing writes the instance preferences to disk, so the file read below holds the
			// saved login.
			InstanceScope.INSTANCE.getNode("jetbrains.teamcity.core").flush();
			String prefs = new String(Files.readAllBytes(new File(Platform.getInstanceLocation().getURL().getFile(),
					".metadata/.plugins/org.eclipse.core.runtime/.settings/jetbrains.teamcity.core.prefs").toPath()), StandardCharsets.UTF_8);
			// The user name must be in the file, but the password must not appear in it as text.
			assertTrue(prefs, prefs.contains("jdoe"));
			assertFalse(prefs, prefs.contains("secret"));
		}
	}

	/** Runs inside the IDE that started with a remembered login. */
	public static class Restored {
		@Test
		public void connectionIsRestored() throws Exception {
			// The test polls up to 60 seconds for the logged-in state rather than checking once.
			StandIn.waitFor("the restored connection", 60000,
					() -> Activator.getDefault().getSnapshot().getState() == TeamCityState.LOGGED_IN);
			assertEquals("jdoe", Activator.getDefault().getSnapshot().getUser().getUsername());
		}
	}

	@Test
	public void ideStartsWithThePluginAndCloses() throws Exception {
		assertEquals(0, runAndClose(Eclipse.start("start"), InIde.class));
	}

	@Test
	public void rememberedLoginIsRestoredAtStart() throws Exception {
		Server server = Server.start(0, null);
		try {
			// The server's URL is passed as a url.0 line in properties syntax with its colons
			// escaped; the restart reuses the same "restore" instance so the saved login is there.
			assertEquals(0, runAndClose(Eclipse.start("restore", "url.0=" + server.getUrl().replace(":", "\\:") + "\n"), Remember.class));
			assertEquals(0, runAndClose(Eclipse.restart("restore"), Restored.class));
		} finally {
			server.stop();
		}
	}

	private static int runAndClose(Eclipse ide, Class<?> inIde) throws Exception {
		try {
			List<Eclipse.Event> events = ide.run(inIde);
			for (Eclipse.Event event : events) {
				// Any event carrying a failure fails this test, and a finished event must be among
				// the events.
				if (event.failure != null) {
					throw new AssertionError(event.failure);
				}
			}
			assertTrue(events.stream().anyMatch(e -> "finished".equals(e.type)));
		} catch (Throwable e) {
			ide.close();
			throw e;
		}
		return ide.close();
	}
}
