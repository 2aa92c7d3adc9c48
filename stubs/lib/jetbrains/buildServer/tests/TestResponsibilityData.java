/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.tests;

import java.io.Serializable;
import java.util.Date;

import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.users.User;

import org.jetbrains.annotations.Nullable;

/**
 * The investigation of a test.
 */
public class TestResponsibilityData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String myTestName;
	private final ResponsibilityEntry.State myState;
	private final Date myTimestamp;
	private final String myComment;
	private final User myResponsibleUser;
	private final User myReporterUser;
	private final ResponsibilityEntry.RemoveMethod myRemoveMethod;

	public TestResponsibilityData(String testName, ResponsibilityEntry.State state, @Nullable Date timestamp, @Nullable String comment,
								  @Nullable User responsibleUser, @Nullable User reporterUser, @Nullable ResponsibilityEntry.RemoveMethod removeMethod) {
		myTestName = testName;
		myState = state;
		myTimestamp = timestamp;
		myComment = comment;
		myResponsibleUser = responsibleUser;
		myReporterUser = reporterUser;
		myRemoveMethod = removeMethod;
	}

	public String getTestName() {
		return myTestName;
	}

	public ResponsibilityEntry.State getState() {
		return myState != null ? myState : ResponsibilityEntry.State.NONE;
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
	public User getResponsibleUser() {
		return myResponsibleUser;
	}

	@Nullable
	public User getReporterUser() {
		return myReporterUser;
	}

	@Nullable
	public ResponsibilityEntry.RemoveMethod getRemoveMethod() {
		return myRemoveMethod;
	}
}
