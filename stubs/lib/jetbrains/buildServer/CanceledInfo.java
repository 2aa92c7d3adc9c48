/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Who stopped a build and why, see {@link Build#getCanceledInfo()}.
 */
public class CanceledInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long myUserId;
	private final String myComment;

	/**
	 * @param userId the id of the user who stopped the build, -1 when the server did
	 */
	public CanceledInfo(long userId, @Nullable String comment) {
		myUserId = userId;
		myComment = comment;
	}

	public long getUserId() {
		return myUserId;
	}

	@Nullable
	public String getComment() {
		return myComment;
	}
}
