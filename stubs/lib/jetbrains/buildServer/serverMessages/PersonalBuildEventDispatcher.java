/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverMessages;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the {@link PersonalChangeProcessor}s of a snapshot that the builds of a remote run have ended. A failing
 * processor does not keep the others from hearing of it.
 */
public class PersonalBuildEventDispatcher {
	private static final Logger LOG = Logger.getLogger(PersonalBuildEventDispatcher.class.getName());

	private final List<PersonalChangeProcessor> myListeners = new CopyOnWriteArrayList<PersonalChangeProcessor>();

	public void addListener(@NotNull PersonalChangeProcessor listener) {
		if (!myListeners.contains(listener)) {
			myListeners.add(listener);
		}
	}

	public void removeListener(@Nullable PersonalChangeProcessor listener) {
		myListeners.remove(listener);
	}

	public void dispatchChangeFinished(@NotNull RemoteRunSessionData session, @NotNull UserChangeInfo change, boolean succeeded) {
		for (PersonalChangeProcessor listener : myListeners) {
			try {
				if (succeeded) {
					listener.processChangeSucceeded(session, change);
				} else {
					listener.processChangeFailed(session, change);
				}
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "TeamCity: a personal change processor failed on " + session, e);
			}
		}
	}
}
