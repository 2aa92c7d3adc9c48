/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.xmlrpc.RemoteCallException;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches a new summary for a snapshot and hands it to the IDE. Subclasses do their own request first and then call
 * <code>super.execute()</code>, so that the IDE shows its effect.
 */
public class RefreshSummaryCommand extends TeamCityCommand {
	private final TeamCitySnapshot myServer;

	public RefreshSummaryCommand(@NotNull TeamCitySnapshot server) {
		myServer = server;
	}

	@NotNull
	public TeamCitySnapshot getServer() {
		return myServer;
	}

	@Override
	public void execute() throws IncompatiblePluginError, AuthenticationFailedException, RemoteCallException {
		myServer.refreshSummary();
	}
}
