package jetbrains.teamcity.vcs;

import java.util.Date;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;

/**
 * A change set as the local changes view shows it. Resources wrapped for a change set adapt to it.
 */
@SuppressWarnings("restriction")
public interface ITCChangeSet {

	/** When the set was created: tells sets apart. */
	Date getDate();

	/**
	 * The Eclipse Team change set this entry stands for.
	 */
	ActiveChangeSet getChangeSet();
}
