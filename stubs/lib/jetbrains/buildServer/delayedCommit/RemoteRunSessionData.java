/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.delayedCommit;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;

import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The IDE's record of a remote run: the personal change sent to the server, the local files it contains (with the
 * revisions they were based on), the local copy of the patch, and whether the IDE should commit once the builds
 * have ended. Sessions are equal when their change ids are.
 */
public class RemoteRunSessionData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long myChangeId;
	private String myComment;
	private final File myFile;
	private final PreTestedCommitType myCommitType;
	private final boolean myRequestConfirmation;
	private final String myServerUrl;
	private final long myUserId;
	private final Date myCreated;
	private final LinkedHashMap<String, String> myPaths = new LinkedHashMap<String, String>();
	private boolean myFinishProcessed;

	/**
	 * @param file the local copy of the patch
	 * @param requestConfirmation ask the user before committing
	 */
	public RemoteRunSessionData(long changeId, @Nullable String comment, @Nullable File file, @Nullable PreTestedCommitType commitType,
								boolean requestConfirmation, @Nullable String serverUrl, long userId) {
		myChangeId = changeId;
		myComment = comment;
		myFile = file;
		myCommitType = commitType;
		myRequestConfirmation = requestConfirmation;
		myServerUrl = serverUrl;
		myUserId = userId;
		myCreated = new Date();
	}

	public long getChangeId() {
		return myChangeId;
	}

	@NotNull
	public String getComment() {
		return myComment != null ? myComment : "";
	}

	public void setComment(@Nullable String comment) {
		myComment = comment;
	}

	@Nullable
	public File getFile() {
		return myFile;
	}

	@NotNull
	public PreTestedCommitType getCommitType() {
		return myCommitType != null ? myCommitType : PreTestedCommitType.NONE;
	}

	/**
	 * @return true when the IDE should commit the change once its builds allow it
	 */
	public boolean isPerformPreTestedCommit() {
		return getCommitType() != PreTestedCommitType.NONE;
	}

	public boolean isRequestConfirmation() {
		return myRequestConfirmation;
	}

	@Nullable
	public String getServerUrl() {
		return myServerUrl;
	}

	public long getUserId() {
		return myUserId;
	}

	@NotNull
	public Date getCreated() {
		return myCreated != null ? myCreated : new Date(0);
	}

	/**
	 * Records a local file of the change and the revision it was based on.
	 */
	public void addChange(@NotNull File file, @Nullable String revision) {
		myPaths.put(file.getAbsolutePath(), revision);
	}

	/**
	 * @return the absolute paths of the local files of the change
	 */
	@NotNull
	public Collection<String> getPaths() {
		return new ArrayList<String>(myPaths.keySet());
	}

	/**
	 * @return the revision the file was based on, <code>null</code> when unknown
	 */
	@Nullable
	public String getRevision(@NotNull String path) {
		return myPaths.get(path);
	}

	/**
	 * @return true once the IDE was told that the builds of the change have ended
	 */
	public boolean isFinishProcessed() {
		return myFinishProcessed;
	}

	void setFinishProcessed(boolean processed) {
		myFinishProcessed = processed;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RemoteRunSessionData && ((RemoteRunSessionData) o).myChangeId == myChangeId;
	}

	@Override
	public int hashCode() {
		return (int) (myChangeId ^ (myChangeId >>> 32));
	}

	@Override
	public String toString() {
		return "remote run " + myChangeId + ": " + getComment();
	}
}
