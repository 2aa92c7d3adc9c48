/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

/**
 * The connection state of a {@link TeamCitySnapshot}.
 */
public enum TeamCityState {
	/** Not logged in, or logged out by the user. */
	LOGGED_OUT,
	/** A log-on is in progress. */
	LOGGING_IN,
	/** Logged in: the snapshot talks to the server. */
	LOGGED_IN,
	/** The session ended without the user asking: the server refused the credentials or could not be reached. */
	LOGGED_OUT_BY_SYSTEM;

	/**
	 * @return the state of a snapshot that has not logged in yet
	 */
	public static TeamCityState getDefault() {
		return LOGGED_OUT;
	}
}
