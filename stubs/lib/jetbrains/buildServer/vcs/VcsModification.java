/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.vcs;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change: a commit to version control, or a personal change uploaded from an IDE.
 */
public interface VcsModification {
	/**
	 * @return the server's id of the change (for a personal change: the personal change id)
	 */
	long getId();

	@NotNull
	String getDescription();

	@NotNull
	Date getVcsDate();

	String getVersionControlName();

	boolean isPersonal();

	int getChangeCount();

	/**
	 * @return the changed file whose name or path matches the given path, <code>null</code> when none does
	 */
	@Nullable
	VcsFileModification findChangeByPath(String path);
}
