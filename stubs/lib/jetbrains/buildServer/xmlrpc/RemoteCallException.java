/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.xmlrpc;

/**
 * A remote call failed: the server answered with a fault, or could not be reached. The cause, if any, is the
 * underlying error (for instance a {@link java.net.SocketTimeoutException}).
 */
public class RemoteCallException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RemoteCallException(String message) {
		super(message);
	}

	public RemoteCallException(String message, Throwable cause) {
		super(message, cause);
	}
}
