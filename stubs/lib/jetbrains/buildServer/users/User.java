/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.users;

/**
 * A TeamCity user.
 */
public interface User {
	/**
	 * This stub declares only three methods; TeamCity's User interface declares more.
	 */
	long getId();

	/**
	 * @return the log-in name
	 */
	String getUsername();

	/**
	 * @return the full name when there is one, otherwise the log-in name
	 */
	String getDescriptiveName();
}
