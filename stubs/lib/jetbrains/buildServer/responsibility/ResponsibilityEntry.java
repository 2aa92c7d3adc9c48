/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.responsibility;

import java.io.Serializable;
import java.util.Date;

import jetbrains.buildServer.users.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An investigation of a failing build configuration: who investigates, who asked, since when and why.
 */
public class ResponsibilityEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The state of an investigation.
	 */
	public enum State {
		/** Nobody investigates. */
		NONE,
		/** Somebody investigates. */
		TAKEN,
		/** The investigator marked the problem fixed. */
		FIXED,
		/** The investigator gave up. */
		GIVEN_UP;

		public boolean isFixed() {
			return this == FIXED;
		}

		/**
		 * @return true while somebody investigates
		 */
		public boolean isActive() {
			return this == TAKEN;
		}
	}

	/**
	 * When the server ends an investigation on its own.
	 */
	public enum RemoveMethod {
		/** When a build of the configuration (or a run of the test) succeeds. */
		WHEN_FIXED,
		/** Never: only a person ends it. */
		MANUALLY
	}

	/** The entry of a configuration nobody investigates. */
	public static final ResponsibilityEntry NONE = new ResponsibilityEntry(State.NONE, null, null, null, null, null);

	private final State myState;
	private final User myResponsibleUser;
	private final User myReporterUser;
	private final Date myTimestamp;
	private final String myComment;
	private final RemoveMethod myRemoveMethod;

	public ResponsibilityEntry(@NotNull State state, @Nullable User responsibleUser, @Nullable User reporterUser,
							   @Nullable Date timestamp, @Nullable String comment, @Nullable RemoveMethod removeMethod) {
		myState = state;
		myResponsibleUser = responsibleUser;
		myReporterUser = reporterUser;
		myTimestamp = timestamp;
		myComment = comment;
		myRemoveMethod = removeMethod;
	}

	@NotNull
	public State getState() {
		return myState != null ? myState : State.NONE;
	}

	@Nullable
	public User getResponsibleUser() {
		return myResponsibleUser;
	}

	@Nullable
	public User getReporterUser() {
		return myReporterUser;
	}

	@Nullable
	public Date getTimestamp() {
		return myTimestamp;
	}

	@Nullable
	public String getComment() {
		return myComment;
	}

	@Nullable
	public RemoveMethod getRemoveMethod() {
		return myRemoveMethod;
	}
}
