/*
 * Drives the plug-in's login through StandIn and checks what follows from it: the snapshot's state
 * and user, the remembered server URL, the login dialog's OK button, a refused password, and the
 * workbench commands that track the connection. The @After method logs the snapshot out after
 * every test, even a failed one, so each test starts from a logged-out plug-in.
 */
package jetbrains.teamcity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.LoginDialog;

import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Logging in and out of the server stand-in, and the commands that follow the connection state. */
@RunWith(IdeTestRunner.class)
public class LoginTest {

	@After
	public void logout() {
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void loginReachesLoggedInWithTheSummary() throws Exception {
		IStatus status = StandIn.login("admin", "admin");
		assertTrue(status.toString(), status.isOK());
		TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
		assertEquals(TeamCityState.LOGGED_IN, snapshot.getState());
		assertEquals("admin", snapshot.getUser().getUsername());
		// The summary can arrive later than the login status, so the test polls for up to 30
		// seconds until it holds at least one project.
		StandIn.waitFor("the summary", 30000, () -> !snapshot.getSummaryProvider().getSummary().getProjects().isEmpty());
		// The server just logged into becomes the first remembered URL, preference key url.0.
		assertEquals(StandIn.server().getUrl(), Activator.getDefault().getPreferenceStore().getString("url.0"));
	}

	/** With no server remembered the dialog opens on an empty URL, and OK waits for a valid one. */
	@Test
	public void loginDialogOpensWithNoRememberedServer() throws Exception {
		// The default scope can supply url.0 as well, so it is removed there and also reset in the
		// instance store; otherwise the dialog could still find a URL.
		IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode("jetbrains.teamcity.core");
		String url = defaults.get("url.0", null);
		defaults.remove("url.0");
		// Resets keys url.0 through url.4 to their defaults, which clears up to five remembered
		// URLs.
		for (int i = 0; i < 5; i++) {
			Activator.getDefault().getPreferenceStore().setToDefault("url." + i);
		}
		try {
			StandIn.ui(() -> {
				LoginDialog dialog = new LoginDialog(null);
				// Without blocking, open() returns at once, so the shell can be inspected on the
				// UI thread and then closed in the finally block.
				dialog.setBlockOnOpen(false);
				dialog.open();
				try {
					// Finds the OK button by the button id that JFace dialogs store as the
					// widget's data; it must be disabled while the URL is empty.
					assertFalse(StandIn.find(dialog.getShell(), c -> Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData())).isEnabled());
				} finally {
					dialog.close();
				}
				return null;
			});
		} finally {
			// Puts the default back even when the dialog check fails.
			defaults.put("url.0", url);
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		IStatus status = StandIn.login("admin", "wrong");
		// A rejected password comes back as a CANCEL status, not an ERROR, with the authentication
		// failure at the root of its exception chain.
		assertEquals(IStatus.CANCEL, status.getSeverity());
		assertTrue(String.valueOf(status.getException()), com.jetbrains.teamcity.Util.getRootCause(status.getException()) instanceof AuthenticationFailedException);
		assertNotEquals(TeamCityState.LOGGED_IN, Activator.getDefault().getSnapshot().getState());
	}

	@Test
	public void logoutCommandFollowsTheStateAndForgetsTheCredentials() throws Exception {
		assertTrue(StandIn.login("jdoe", "secret").isOK());
		// Saving the settings first gives the later loadLoginSettings check meaning: the logout
		// command has to erase credentials that were really stored.
		Activator.getDefault().saveLoginSettings(Activator.getDefault().getSnapshot().getSettings());
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command logout = commands.getCommand("jetbrains.teamcity.core.commands.logout");
		Command login = commands.getCommand("jetbrains.teamcity.core.commands.login");
		// Command enablement is updated asynchronously, so the test polls for logout enabled and
		// login disabled instead of asserting at once.
		StandIn.waitFor("logout enabled", 10000, () -> logout.isEnabled() && !login.isEnabled());
		// Executes the command through the handler service on the UI thread, as a menu click
		// would.
		StandIn.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(logout.getId(), null));
		assertEquals(TeamCityState.LOGGED_OUT, Activator.getDefault().getSnapshot().getState());
		// null means no login settings remain stored after the logout.
		assertEquals(null, Activator.getDefault().loadLoginSettings());
		StandIn.waitFor("login enabled", 10000, () -> login.isEnabled());
		assertFalse(logout.isEnabled());
	}
}
