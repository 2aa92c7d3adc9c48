/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.xmlrpc.RemoteCallException;

/**
 * A request to the server, to be run on the IDE's queue ({@link IdeAlarm}): running it executes it.
 */
public abstract class TeamCityCommand implements Runnable {
	public abstract void execute() throws IncompatiblePluginError, AuthenticationFailedException, RemoteCallException;

	public void run() {
		execute();
	}
}
