/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.vcs;

/**
 * The content or the description of a version-control change could not be had.
 */
public class VcsException extends Exception {
	private static final long serialVersionUID = 1L;

	public VcsException(String message) {
		super(message);
	}

	public VcsException(String message, Throwable cause) {
		super(message, cause);
	}
}
