/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverProxy;

import jetbrains.buildServer.xmlrpc.XmlRpcTarget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The XML-RPC endpoint of a server together with the session of one user: authenticated from a successful log-on
 * until the log-out.
 */
public class SessionXmlRpcTarget extends XmlRpcTarget {
	private volatile boolean myAuthenticated;

	public SessionXmlRpcTarget(@NotNull String serverUrl, @NotNull String username, @NotNull String password, @Nullable String userAgent,
							   @Nullable ProxySettings proxySettings, @Nullable ApplicationFacade applicationFacade) {
		super(serverUrl, username, password, userAgent, proxySettings, applicationFacade);
	}

	public boolean isAuthenticated() {
		return myAuthenticated;
	}

	void setAuthenticated(boolean authenticated) {
		myAuthenticated = authenticated;
	}
}
