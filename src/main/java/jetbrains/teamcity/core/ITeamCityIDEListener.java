package jetbrains.teamcity.core;

import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.notification.NotificationMessage;

import org.jetbrains.annotations.NotNull;

/**
 * What the IDE tells the plug-in's parts about the TeamCity connection.
 */
public interface ITeamCityIDEListener {

	/** @return true while the listener shows something to the user */
	boolean isActive();

	/**
	 * Called on the listener's own thread assumptions only where the caller sets them;
	 * implementations must not expect the UI thread.
	 */
	void updateStatus();

	void updateSummary(@NotNull TeamServerSummaryProvider summaryProvider);

	void onMessageReceived(@NotNull NotificationMessage message, boolean someFilterIsApplied);

	void onSystemMessage(String messageText);

	/**
	 * The success and failure callbacks each get one change of a remote-run session; neither
	 * argument is null.
	 */
	void processChangeSucceeded(@NotNull RemoteRunSessionData session, @NotNull UserChangeInfo changeInfo);

	void processChangeFailed(@NotNull RemoteRunSessionData session, @NotNull UserChangeInfo changeInfo);
}
