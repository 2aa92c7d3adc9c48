/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

/**
 * Connection status handling.
 */
public interface ConnectionStatusListener {
	/**
	 * What {@link ProcessManager#performAction} does when the action fails.
	 */
	enum ErrorProcessingKind {
		/** Record the error as the snapshot's problem and rethrow it to the caller. */
		RETHROW,
		/** Record the error as the snapshot's problem, log it, and return normally. */
		IGNORE
	}
}
