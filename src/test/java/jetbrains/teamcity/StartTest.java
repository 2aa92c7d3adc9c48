package jetbrains.teamcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jetbrains.teamcity.testing.Eclipse;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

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
			assertEquals("http://localhost:8111/", Activator.getDefault().getPreferenceStore().getString("url.0"));
			assertEquals(10, Activator.getDefault().getPreferenceStore().getInt("jetbrains.teamcity.update.interval"));
		}
	}

	@Test
	public void ideStartsWithThePluginAndCloses() throws Exception {
		Eclipse ide = Eclipse.start("start");
		int exit;
		try {
			List<Eclipse.Event> events = ide.run(InIde.class);
			for (Eclipse.Event event : events) {
				if (event.failure != null) {
					throw new AssertionError(event.failure);
				}
			}
			assertTrue(events.stream().anyMatch(e -> "finished".equals(e.type)));
		} finally {
			exit = ide.close();
		}
		assertEquals(0, exit);
	}
}
