/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.util.Collection;

import jetbrains.buildServer.serverProxy.ApplicationFacade;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a {@link TeamCitySnapshot} needs from the IDE it runs in.
 */
public interface Ide {
	/**
	 * @return a new queue for background requests (the snapshot schedules its summary updates on one)
	 */
	IdeAlarm createAlarm();

	/**
	 * @return the hooks that let the IDE cancel a long remote call
	 */
	ApplicationFacade createApplicationFacade();

	/**
	 * A new summary has arrived.
	 */
	void updateSummary(TeamServerSummaryProvider summaryProvider);

	/**
	 * The connection state or the last problem changed.
	 */
	void updateStatus();

	/**
	 * The session ended because the server refused the credentials: ask the user to log in again.
	 */
	void invokeManualLogin(@Nullable String message);

	/**
	 * The server refuses this plug-in build.
	 */
	void showIncompatibleVersionProblemMessage(RemoteBuildServerFacade facade, IncompatiblePluginError error);

	/**
	 * Save the remote-run sessions of the snapshot ({@link TeamCitySnapshot#getPersonalSnapshot()}).
	 */
	void flushPersonalChanges(TeamCitySnapshot snapshot);

	/**
	 * @return true when the summary should only show the configurations that build the IDE's current projects
	 */
	boolean isFilterSummaryByCurrentProject();

	/**
	 * @return the version-control locations of the IDE's current projects
	 */
	@NotNull
	Collection<String> getSamplePaths();

	/**
	 * @return the HTTP User-Agent of the IDE's requests
	 */
	@NotNull
	String getUserAgent();

	boolean isDisposed();
}
