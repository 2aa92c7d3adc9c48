package jetbrains.teamcity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.TeamCityState;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/** A server that needs a newer plug-in refuses the login, and the update launcher picks the p2 action of the IDE. */
@RunWith(IdeTestRunner.class)
public class UpdateLauncherTest {

	@Test
	public void tooOldPluginIsRefusedWithTheServersBuild() throws Exception {
		String min = StandIn.server().getState().minPluginBuild;
		StandIn.server().getState().minPluginBuild = "999999";
		try {
			IStatus status = StandIn.login("admin", "admin");
			assertEquals(IStatus.CANCEL, status.getSeverity());
			assertTrue(String.valueOf(status.getException()), status.getException() instanceof IncompatiblePluginError);
			assertEquals(StandIn.server().getState().serverBuild, ((IncompatiblePluginError) status.getException()).getServerBuildNumber());
			assertNotEquals(TeamCityState.LOGGED_IN, Activator.getDefault().getSnapshot().getState());
		} finally {
			StandIn.server().getState().minPluginBuild = min;
		}
	}

	@Test
	public void theUpdateActionFollowsTheP2Version() throws Exception {
		assertTrue(UpdateLauncher.useEquinoxP2(new Version(3, 32, 0)));
		assertEquals("jetbrains.teamcity.ui.actions.UpdatePluginAction_v34", updater(new Version(1, 0, 0)));
		assertEquals("jetbrains.teamcity.ui.actions.UpdatePluginAction_v35", updater(new Version(1, 0, 100)));
		assertEquals("jetbrains.teamcity.ui.actions.UpdatePluginAction_v36", updater(new Version(2, 12, 200)));
	}

	private static String updater(Version p2) throws Exception {
		Class<?> updaters = Class.forName("jetbrains.teamcity.ui.UpdateLauncher$EquinoxUpdateLauncher$EquinoxP2Updater");
		Method byVersion = updaters.getDeclaredMethod("getByEquinoxVersion", Version.class);
		byVersion.setAccessible(true);
		Object updater = byVersion.invoke(null, p2);
		Method name = updaters.getDeclaredMethod("getUpdaterClassName");
		name.setAccessible(true);
		return (String) name.invoke(updater);
	}
}
