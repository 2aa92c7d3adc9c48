/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

/**
 * How the builds of a change are doing, see {@link UserChangeInfo#getChangeStatus()}.
 */
public enum UserChangeStatus {
	/** No build has started with the change yet. */
	PENDING,
	/** Builds are running or queued, none has failed so far. */
	RUNNING_SUCCESSFULY,
	/** Builds are running or queued, and one has failed already. */
	RUNNING_FAILED,
	/** Every build has ended successfully. */
	CHECKED,
	/** Every build has ended and one has failed. */
	FAILED,
	/** Every build has ended, none has failed, but one was canceled. */
	CANCELED
}
