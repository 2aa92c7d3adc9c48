/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import org.jetbrains.annotations.Nullable;

/**
 * A queue that runs requests in the background after a delay.
 */
public interface IdeAlarm {
	/**
	 * @param delay in milliseconds
	 * @param taskName the name to show, e.g. {@link TeamCitySnapshot#UPDATE_TASK_NAME}
	 */
	void addRequest(@Nullable Runnable action, int delay, @Nullable String taskName);

	/**
	 * Drops the requests that have not run yet.
	 */
	void cancelAllRequests();

	/**
	 * Drops the pending requests and refuses new ones.
	 */
	void dispose();
}
