/*
 * Holds the four status counts of the watched configurations and the filtered-out project count,
 * and formats them into two lines for the tooltip.
 */
package jetbrains.teamcity.ui;

import java.text.MessageFormat;

/**
 * How the watched build configurations stand: the counts shown in the status-bar tooltip.
 */
public class WatchedSummary {
	private final int mySuccessfulCount;
	private final int myFailedCount;
	private final int myPausedCount;
	private final int myUnknownCount;
	private final Object myFilteredOutProjectsCount;

	public WatchedSummary(int successful, int failed, int paused, int unknown, Object filteredOutProjectsCount) {
		mySuccessfulCount = successful;
		myFailedCount = failed;
		myPausedCount = paused;
		myUnknownCount = unknown;
		myFilteredOutProjectsCount = filteredOutProjectsCount;
	}

	@Override
	public String toString() {
		// MessageFormat formats the counts with the default locale's number format, so 1234 shows
		// as 1,234 in an English locale.
		return MessageFormat.format(
				"Watched configurations: {0} successful, {1} failed, {2} paused, {3} unknown\nProjects filtered out: {4}",
				mySuccessfulCount, myFailedCount, myPausedCount, myUnknownCount, myFilteredOutProjectsCount);
	}
}
