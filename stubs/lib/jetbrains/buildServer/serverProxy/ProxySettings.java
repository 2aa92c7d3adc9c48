/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverProxy;

/**
 * The HTTP proxy to reach the server through.
 */
public interface ProxySettings {
	boolean useProxy();

	String getHost();

	int getPort();

	boolean useAuthentication();

	String getUser();

	String getPassword();
}
