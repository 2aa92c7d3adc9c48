/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

/**
 * The server refuses this plug-in build: it needs a newer one (XML-RPC fault 426, see PROTOCOL.md).
 * It has no cause, so that it is the root cause the log-on reports.
 */
public class IncompatiblePluginError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String myServerBuildNumber;

	public IncompatiblePluginError(String message, String serverBuildNumber) {
		super(message);
		myServerBuildNumber = serverBuildNumber;
	}

	/**
	 * @return the build number of the server that refused the plug-in
	 */
	public String getServerBuildNumber() {
		return myServerBuildNumber;
	}
}
