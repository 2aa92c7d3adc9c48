/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

/**
 * A build that can be stopped, see {@link jetbrains.buildServer.serverProxy.RemoteBuildServerFacade#stopBuild}.
 */
public interface RunningBuild {
	long getBuildId();

	boolean isFinished();
}
