/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.vcs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change as the server describes it, with its changed files. Changes are equal when id and kind are.
 */
public class ModificationData implements VcsModification, Serializable {
	private static final long serialVersionUID = 1L;

	private final long myId;
	private final String myDescription;
	private final Date myVcsDate;
	private final String myVersionControlName;
	private final boolean myPersonal;
	private final String myUserName;
	private final ArrayList<VcsFileModification> myChanges = new ArrayList<VcsFileModification>();

	public ModificationData(long id, @Nullable String description, @NotNull Date vcsDate, @Nullable String versionControlName,
							boolean personal, @Nullable String userName, @Nullable List<VcsFileModification> changes) {
		myId = id;
		myDescription = description;
		myVcsDate = vcsDate;
		myVersionControlName = versionControlName;
		myPersonal = personal;
		myUserName = userName;
		if (changes != null) {
			myChanges.addAll(changes);
		}
	}

	public long getId() {
		return myId;
	}

	@NotNull
	public String getDescription() {
		return myDescription != null ? myDescription : "";
	}

	@NotNull
	public Date getVcsDate() {
		return myVcsDate;
	}

	public String getVersionControlName() {
		return myVersionControlName;
	}

	public boolean isPersonal() {
		return myPersonal;
	}

	/**
	 * @return the name of the committer
	 */
	@Nullable
	public String getUserName() {
		return myUserName;
	}

	public int getChangeCount() {
		return myChanges.size();
	}

	@NotNull
	public List<VcsFileModification> getChanges() {
		return Collections.unmodifiableList(myChanges);
	}

	@Nullable
	public VcsFileModification findChangeByPath(@Nullable String path) {
		if (path == null) return null;
		final String wanted = normalize(path);
		for (VcsFileModification change : myChanges) {
			if (wanted.equals(normalize(change.getFileName())) || wanted.equals(normalize(change.getRelativeFileName()))) {
				return change;
			}
		}
		for (VcsFileModification change : myChanges) {
			final String relative = normalize(change.getRelativeFileName());
			final String full = normalize(change.getFileName());
			if (relative.length() > 0 && (wanted.endsWith("/" + relative) || full.endsWith("/" + wanted))) {
				return change;
			}
		}
		return null;
	}

	private static String normalize(String path) {
		String result = path.trim().replace('\\', '/');
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModificationData && ((ModificationData) o).myId == myId && ((ModificationData) o).myPersonal == myPersonal;
	}

	@Override
	public int hashCode() {
		return (int) (myId ^ (myId >>> 32)) * 2 + (myPersonal ? 1 : 0);
	}

	@Override
	public String toString() {
		return (myPersonal ? "personal change " : "change ") + myId + ": " + getDescription();
	}
}
