/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverSide.auth;

/**
 * The server refused the user name or the password (XML-RPC fault 401, or HTTP 401).
 */
public class AuthenticationFailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException(String message) {
		super(message);
	}
}
