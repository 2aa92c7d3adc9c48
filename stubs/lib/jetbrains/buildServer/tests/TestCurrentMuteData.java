/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.tests;

import java.io.Serializable;
import java.util.Date;

import jetbrains.buildServer.users.User;

import org.jetbrains.annotations.Nullable;

/**
 * Tells that a test is muted: its failures do not fail builds.
 */
public class TestCurrentMuteData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final User myMutedBy;
	private final String myComment;
	private final Date myDate;

	public TestCurrentMuteData(@Nullable User mutedBy, @Nullable String comment, @Nullable Date date) {
		myMutedBy = mutedBy;
		myComment = comment;
		myDate = date;
	}

	@Nullable
	public User getMutedBy() {
		return myMutedBy;
	}

	@Nullable
	public String getComment() {
		return myComment;
	}

	@Nullable
	public Date getDate() {
		return myDate;
	}
}
