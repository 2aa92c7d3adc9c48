/*
 * Provides a no-op ITeamCityIDEListener, so subclasses override only the callbacks they use.
 */
package jetbrains.teamcity.core;

import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.notification.NotificationMessage;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link ITeamCityIDEListener} that ignores everything: subclasses override what they need.
 */
public class TeamCityIDEAdapter implements ITeamCityIDEListener {

	/**
	 * Returns false, so a subclass counts as not showing anything unless it overrides this.
	 */
	public boolean isActive() {
		return false;
	}

	public void updateStatus() {
	}

	public void updateSummary(@NotNull TeamServerSummaryProvider summaryProvider) {
	}

	public void onMessageReceived(@NotNull NotificationMessage message, boolean someFilterIsApplied) {
	}

	public void onSystemMessage(String messageText) {
	}

	public void processChangeSucceeded(@NotNull RemoteRunSessionData session, @NotNull UserChangeInfo changeInfo) {
	}

	public void processChangeFailed(@NotNull RemoteRunSessionData session, @NotNull UserChangeInfo changeInfo) {
	}
}
