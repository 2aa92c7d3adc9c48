/*
 * Tests the plug-in version check and its update path. One test raises the server's minimum
 * plug-in build and expects the login to be cancelled with an IncompatiblePluginError. Another
 * drives the login dialog on the UI thread while this thread polls for the update question and the
 * later report, watching finished jobs through a job-change listener. A third reads the updater
 * chosen for given p2 versions by reflection. The server is shared by all test classes in the IDE,
 * so each changed minimum is restored in finally.
 */
package jetbrains.teamcity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.TeamCityState;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.actions.UpdatePluginAction_v36;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/** A server that needs a newer plug-in refuses the login, and the update launcher picks the p2 action of the IDE. */
@RunWith(IdeTestRunner.class)
public class UpdateLauncherTest {

	@Test
	public void tooOldPluginIsRefusedWithTheServersBuild() throws Exception {
		String min = StandIn.server().getState().minPluginBuild;
		// Raised to 999999 for this test only; the finally block puts the old value back.
		StandIn.server().getState().minPluginBuild = "999999";
		try {
			IStatus status = StandIn.login("admin", "admin");
			// The refusal is a CANCEL status, not an error, carrying the server's build number.
			assertEquals(IStatus.CANCEL, status.getSeverity());
			assertTrue(String.valueOf(status.getException()), status.getException() instanceof IncompatiblePluginError);
			assertEquals(StandIn.server().getState().serverBuild, ((IncompatiblePluginError) status.getException()).getServerBuildNumber());
			assertNotEquals(TeamCityState.LOGGED_IN, Activator.getDefault().getSnapshot().getState());
		} finally {
			StandIn.server().getState().minPluginBuild = min;
		}
	}

	/** Log In with a server that needs a newer plug-in, answer "Update Now": the p2 update action of the IDE runs. */
	@Test
	public void updateNowRunsTheP2UpdateAction() throws Exception {
		String min = StandIn.server().getState().minPluginBuild;
		StandIn.server().getState().minPluginBuild = "999999";
		// Copy-on-write because job threads add to the list while the test thread streams over it.
		List<Job> done = new CopyOnWriteArrayList<Job>();
		JobChangeAdapter jobs = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				done.add(event.getJob());
			}
		};
		// Registered before the dialog opens, so the update job's completion cannot be missed.
		Job.getJobManager().addJobChangeListener(jobs);
		try {
			String url = StandIn.server().getUrl();
			// asyncExec leaves this thread free to poll while the dialog works on the UI thread.
			Display.getDefault().asyncExec(() -> {
				LoginDialog dialog = new LoginDialog(null);
				dialog.setBlockOnOpen(false);
				dialog.open();
				((Combo) StandIn.find(dialog.getShell(), c -> c instanceof Combo)).setText(url);
				List<Control> texts = new ArrayList<Control>();
				// The predicate never passes, since add returns true, so find walks the whole tree
				// and collects every Text in order; the first two are user and password.
				StandIn.find(dialog.getShell(), c -> c instanceof Text && !texts.add(c));
				((Text) texts.get(0)).setText("admin");
				((Text) texts.get(1)).setText("admin");
				// OK is found by its button id in the control's data, not by its label.
				press(dialog.getShell(), c -> Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData()));
			});
			String update = Messages.getString("LoginDialog.update.plugin.launch.update.wizard.button");
			StandIn.waitFor("the question", 60000, () -> question(update) != null);
			StandIn.ui(() -> press(question(update), c -> update.equals(((Button) c).getText())));
			// Matching by name prefix also accepts nested or anonymous classes of
			// UpdatePluginAction_v36.
			StandIn.waitFor("the update job", 60000, () -> done.stream().anyMatch(j -> j.getClass().getName().startsWith(UpdatePluginAction_v36.class.getName())));
			// the job's outcome is reported in a dialog (p2 finds no profile of this IDE, assembled without p2: an error)
			StandIn.waitFor("the update's report", 30000, () -> report() != null);
			StandIn.ui(() -> {
				System.out.println("update reported: " + report().getText());
				// Closing the report leaves no dialog open for later tests.
				report().close();
				return null;
			});
		} finally {
			Job.getJobManager().removeJobChangeListener(jobs);
			StandIn.server().getState().minPluginBuild = min;
		}
	}

	/**
	 * The first visible shell with a button of that label; checked exceptions are wrapped so it
	 * can serve in a BooleanSupplier.
	 */
	private static Shell question(String button) {
		try {
			return StandIn.ui(() -> Stream.of(Display.getDefault().getShells())
					.filter(s -> s.isVisible() && StandIn.find(s, c -> c instanceof Button && button.equals(((Button) c).getText())) != null)
					.findFirst().orElse(null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A parent and a title rule out workbench windows and untitled shells, and the data check
	 * skips the progress dialog.
	 */
	private static Shell report() {
		try {
			return StandIn.ui(() -> Stream.of(Display.getDefault().getShells())
					.filter(s -> s.isVisible() && s.getParent() != null && !s.getText().isEmpty() && !(s.getData() instanceof ProgressMonitorDialog)).findFirst().orElse(null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object press(Shell shell, Predicate<Control> which) {
		StandIn.find(shell, c -> c instanceof Button && which.test(c)).notifyListeners(SWT.Selection, null);
		// Returns null so a call can be the result of a Callable passed to StandIn.ui.
		return null;
	}

	@Test
	public void theUpdateActionFollowsTheP2Version() throws Exception {
		assertTrue(UpdateLauncher.useEquinoxP2(new Version(3, 32, 0)));
		// Versions 1.0.0, 1.0.100 and 2.12.200 of p2 give the v34, v35 and v36 actions.
		assertEquals("jetbrains.teamcity.ui.actions.UpdatePluginAction_v34", updater(new Version(1, 0, 0)));
		assertEquals("jetbrains.teamcity.ui.actions.UpdatePluginAction_v35", updater(new Version(1, 0, 100)));
		assertEquals("jetbrains.teamcity.ui.actions.UpdatePluginAction_v36", updater(new Version(2, 12, 200)));
	}

	/**
	 * The updater type is a nested class reached only by reflection; getByEquinoxVersion is
	 * static, so it is invoked with a null receiver.
	 */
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
