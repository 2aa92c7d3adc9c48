/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverMessages;

import jetbrains.buildServer.notification.NotificationMessage;

/**
 * Is told of the server's events.
 */
public interface NotificationListener {
	/**
	 * @param silent true when the IDE filters the summary by its current projects, so that events about other
	 *               configurations should not be shown at once
	 */
	void onMessageReceived(NotificationMessage message, boolean silent);

	/**
	 * A message about the connection itself, e.g. that the session ended.
	 */
	void onSystemMessage(String message);
}
