/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverSide.userChanges;

import java.io.Serializable;

import jetbrains.buildServer.messages.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the server knows about a personal change beyond its builds: the commit the user asked for, the server's
 * decision, and the commit status the IDE reported (see
 * {@link jetbrains.buildServer.serverProxy.RemoteBuildServerFacade#setPersonalChangeStatus}).
 */
public class PersonalChangeDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private final PreTestedCommitType myCommitType;
	private final PersonalChangeCommitDecision myDecision;
	private final Status myStatus;

	/**
	 * @param status the commit status the IDE reported: {@link Status#NORMAL} committed, {@link Status#WARNING}
	 *               commit skipped, {@link Status#FAILURE} commit failed; <code>null</code> while none was reported
	 */
	public PersonalChangeDescriptor(@NotNull PreTestedCommitType commitType, @NotNull PersonalChangeCommitDecision decision, @Nullable Status status) {
		myCommitType = commitType;
		myDecision = decision;
		myStatus = status;
	}

	@NotNull
	public PreTestedCommitType getCommitType() {
		return myCommitType != null ? myCommitType : PreTestedCommitType.NONE;
	}

	/**
	 * @return the server's commit decision
	 */
	@NotNull
	public PersonalChangeCommitDecision getPersonalChangeStatus() {
		return myDecision != null ? myDecision : PersonalChangeCommitDecision.UNDECIDED;
	}

	@Nullable
	public Status getStatus() {
		return myStatus;
	}
}
