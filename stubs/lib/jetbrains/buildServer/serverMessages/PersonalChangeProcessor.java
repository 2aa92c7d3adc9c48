/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverMessages;

import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;

import org.jetbrains.annotations.NotNull;

/**
 * Is told when all the builds of a remote run have ended.
 */
public interface PersonalChangeProcessor {
	/**
	 * The builds passed, or the server decided that the change may be committed.
	 */
	void processChangeSucceeded(@NotNull RemoteRunSessionData remoteRunSessionData, @NotNull UserChangeInfo personalChangeInfo);

	void processChangeFailed(@NotNull RemoteRunSessionData remoteRunSessionData, @NotNull UserChangeInfo personalChangeInfo);
}
