/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverMessages;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.buildServer.notification.NotificationMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands the server's events of a snapshot to its {@link NotificationListener}s. A failing listener does not keep
 * the others from hearing of the event.
 */
public class NotificationEventDispatcher {
	private static final Logger LOG = Logger.getLogger(NotificationEventDispatcher.class.getName());

	private final List<NotificationListener> myListeners = new CopyOnWriteArrayList<NotificationListener>();

	public void addListener(@NotNull NotificationListener listener) {
		if (!myListeners.contains(listener)) {
			myListeners.add(listener);
		}
	}

	public void removeListener(@Nullable NotificationListener listener) {
		myListeners.remove(listener);
	}

	public void dispatchMessage(@NotNull NotificationMessage message, boolean silent) {
		for (NotificationListener listener : myListeners) {
			try {
				listener.onMessageReceived(message, silent);
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "TeamCity: a listener failed on " + message, e);
			}
		}
	}

	public void dispatchSystemMessage(@NotNull String message) {
		for (NotificationListener listener : myListeners) {
			try {
				listener.onSystemMessage(message);
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "TeamCity: a listener failed on the system message " + message, e);
			}
		}
	}
}
