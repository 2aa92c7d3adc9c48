package jetbrains.teamcity.testing;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.EclipseIDESettings;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.jobs.LoginJob;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

import standin.Server;

/**
 * For tests inside the IDE: the TeamCity server stand-in, started once in the IDE's process, and logging on to it
 * the way the login dialog does.
 */
public class StandIn {
	private static Server ourServer;

	public static synchronized Server server() throws Exception {
		if (ourServer == null) {
			// Port 0 lets the server pick a free port; it is started once per IDE process and then
			// reused.
			ourServer = Server.start(0, null);
		}
		return ourServer;
	}

	/** Runs the plug-in's LoginJob with these credentials and returns its result. */
	public static IStatus login(String user, String password) throws Exception {
		Activator activator = Activator.getDefault();
		EclipseIDESettings settings = new EclipseIDESettings(user, password, server().getUrl(),
				activator.getConnectionParams(), activator.getProxyService());
		TeamCitySnapshot4Eclipse snapshot = activator.getSnapshot();
		// The settings are applied to the snapshot before the job runs, as the login dialog does.
		snapshot.getSettings().apply(settings);
		LoginJob job = new LoginJob(snapshot, null, settings, null);
		job.schedule();
		job.join();
		// A null result after join means the job never ran, for example while the job manager is
		// suspended.
		if (job.getResult() == null) {
			throw new IllegalStateException("LoginJob did not run; its state: " + job.getState() + ", suspended: "
					+ org.eclipse.core.runtime.jobs.Job.getJobManager().isSuspended());
		}
		return job.getResult();
	}

	/** Waits until the condition holds, at most the given time; fails with the message otherwise. */
	public static void waitFor(String message, long millis, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so one that holds at the last check
			// still passes; it is polled every 100 ms.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out: " + message);
			}
			Thread.sleep(100);
		}
	}

	/** The first control at or below the given one that passes the test, or null (UI thread). */
	public static Control find(Control control, Predicate<Control> test) {
		// Depth-first, the given control before its children.
		if (test.test(control)) {
			return control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible shell with this title, or null (UI thread). */
	public static Shell shell(String title) {
		for (Shell shell : Display.getDefault().getShells()) {
			// isDisposed is checked first, since asking a disposed shell for its text throws.
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	/** Runs the code on the UI thread and returns its result. */
	/** Opens Window > Preferences on the page of this id, lets the code work on the page, and closes the dialog. */
	public static void preferencePage(String id, Consumer<PreferencePage> code) throws Exception {
		ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, null, null);
			// Without this, open would run the dialog's event loop and return only after it
			// closed, so the code could not work on the open page.
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				code.accept((PreferencePage) dialog.getSelectedPage());
			} finally {
				// Closed even if the code throws, so no dialog stays open for the next test.
				dialog.close();
			}
			return null;
		});
	}

	public static <T> T ui(java.util.concurrent.Callable<T> code) throws Exception {
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		// syncExec waits until the UI thread has run the code; what the code threw is carried out
		// and rethrown here, failing the test and not the UI thread.
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		if (error[0] instanceof Error) {
			throw (Error) error[0];
		}
		if (error[0] != null) {
			throw (Exception) error[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
