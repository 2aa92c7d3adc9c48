/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the latest summary a snapshot received; an empty summary until the first one arrives.
 */
public class TeamServerSummaryProvider {
	private volatile TeamServerSummary mySummary = new TeamServerSummary();

	@NotNull
	public TeamServerSummary getSummary() {
		return mySummary;
	}

	void setSummary(@NotNull TeamServerSummary summary) {
		mySummary = summary;
	}
}
