/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs actions that talk to the server of a snapshot, and handles their errors.
 */
public class ProcessManager {
	private static final Logger LOG = Logger.getLogger(ProcessManager.class.getName());

	private final TeamCitySnapshot mySnapshot;

	public ProcessManager(@NotNull TeamCitySnapshot snapshot) {
		mySnapshot = snapshot;
	}

	/**
	 * Runs the action in the calling thread. When it fails, the error becomes the snapshot's problem
	 * ({@link TeamCitySnapshot#getProblem()}); then it is rethrown or logged, as <code>kind</code> says.
	 * Errors (as opposed to exceptions) are always rethrown.
	 *
	 * @param name what the action does, for the log
	 */
	public void performAction(@NotNull Runnable action, @Nullable String name, @NotNull ConnectionStatusListener.ErrorProcessingKind kind) {
		try {
			action.run();
		} catch (RuntimeException e) {
			mySnapshot.setProblem(e);
			if (kind == ConnectionStatusListener.ErrorProcessingKind.RETHROW) {
				throw e;
			}
			LOG.log(Level.WARNING, "TeamCity: \"" + (name == null ? "" : name) + "\" failed: " + e, e);
		} catch (Error e) {
			mySnapshot.setProblem(e);
			throw e;
		}
	}

	/**
	 * @return the URL of the server the snapshot is connected to (or was last), <code>null</code> before the first log-on
	 */
	@Nullable
	public String getServerUrl() {
		final RemoteBuildServerFacade facade = mySnapshot.getServerFacade();
		return facade == null ? null : facade.getServerUrl();
	}
}
