/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.delayedCommit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeCommitDecision;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeDescriptor;
import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The remote-run sessions of a {@link TeamCitySnapshot}. With every new summary it looks for sessions whose
 * personal change has ended all its builds, marks them, asks the IDE to save the sessions, and tells the
 * personal build event dispatcher whether the change succeeded (the builds passed, or the server decided to commit)
 * or failed.
 */
public class PersonalBuildsSnapshot {
	private final TeamCitySnapshot mySnapshot;
	private final List<RemoteRunSessionData> mySessions = new ArrayList<RemoteRunSessionData>();
	private boolean myChanged;

	public PersonalBuildsSnapshot(@NotNull TeamCitySnapshot snapshot) {
		mySnapshot = snapshot;
	}

	/**
	 * Records a new remote run.
	 *
	 * @param changeId the personal change id the server gave the uploaded patch
	 * @param file the local copy of the patch
	 * @param requestConfirmation ask the user before committing
	 * @return the new session (it replaces an older one with the same change id)
	 */
	@NotNull
	public RemoteRunSessionData startRemoteSession(long changeId, @Nullable String comment, @Nullable File file, @Nullable PreTestedCommitType commitType,
												   boolean requestConfirmation, @Nullable String serverUrl, long userId) {
		final RemoteRunSessionData session = new RemoteRunSessionData(changeId, comment, file, commitType, requestConfirmation, serverUrl, userId);
		synchronized (mySessions) {
			mySessions.remove(session);
			mySessions.add(session);
			myChanged = true;
		}
		return session;
	}

	@Nullable
	public RemoteRunSessionData findSessionByChangeId(long changeId) {
		synchronized (mySessions) {
			for (RemoteRunSessionData session : mySessions) {
				if (session.getChangeId() == changeId) return session;
			}
		}
		return null;
	}

	/**
	 * @return the personal change with that id in the latest summary, <code>null</code> when it is not there
	 */
	@Nullable
	public UserChangeInfo findUserChangeInfo(long changeId) {
		return findChange(mySnapshot.getSummaryProvider().getSummary(), changeId);
	}

	@Nullable
	private static UserChangeInfo findChange(@NotNull TeamServerSummary summary, long changeId) {
		for (UserChangeInfo change : summary.getPersonalChanges()) {
			if (change.getModification().getId() == changeId) return change;
		}
		return null;
	}

	/**
	 * @return the sessions, oldest first (a copy)
	 */
	@NotNull
	public List<RemoteRunSessionData> getSessions() {
		synchronized (mySessions) {
			return new ArrayList<RemoteRunSessionData>(mySessions);
		}
	}

	/**
	 * Replaces the sessions, e.g. with those saved by an earlier IDE run, or after the user removed some.
	 */
	public void setSessions(@Nullable List<RemoteRunSessionData> sessions) {
		synchronized (mySessions) {
			mySessions.clear();
			if (sessions != null) {
				for (RemoteRunSessionData session : sessions) {
					if (session != null && !mySessions.contains(session)) {
						mySessions.add(session);
					}
				}
			}
			myChanged = true;
		}
	}

	/**
	 * Called when the sessions are about to be saved.
	 *
	 * @return true when they changed since the last call
	 */
	public boolean shouldBeSaved() {
		synchronized (mySessions) {
			final boolean changed = myChanged;
			myChanged = false;
			return changed;
		}
	}

	/**
	 * Looks in a new summary for sessions whose builds have all ended, see the class comment.
	 */
	public void processSummary(@NotNull TeamServerSummary summary) {
		final List<RemoteRunSessionData> finished = new ArrayList<RemoteRunSessionData>();
		final List<UserChangeInfo> changes = new ArrayList<UserChangeInfo>();
		synchronized (mySessions) {
			for (RemoteRunSessionData session : mySessions) {
				if (session.isFinishProcessed()) continue;
				final UserChangeInfo change = findChange(summary, session.getChangeId());
				if (change != null && change.isChangeFinished()) {
					session.setFinishProcessed(true);
					finished.add(session);
					changes.add(change);
					myChanged = true;
				}
			}
		}
		if (finished.isEmpty()) return;
		mySnapshot.getIde().flushPersonalChanges(mySnapshot);
		for (int i = 0; i < finished.size(); i++) {
			final UserChangeInfo change = changes.get(i);
			final PersonalChangeDescriptor descriptor = change.getPersonalChangeDescriptor();
			final boolean succeeded = change.isChangeSuccessful()
					|| (descriptor != null && descriptor.getPersonalChangeStatus() == PersonalChangeCommitDecision.COMMIT);
			mySnapshot.getPersonalBuildEventDispatcher().dispatchChangeFinished(finished.get(i), change, succeeded);
		}
	}
}
