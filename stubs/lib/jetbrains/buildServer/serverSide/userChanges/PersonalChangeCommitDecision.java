/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverSide.userChanges;

/**
 * The server's decision whether a pre-tested (personal) change may be committed.
 */
public enum PersonalChangeCommitDecision {
	/** The builds have not ended yet. */
	UNDECIDED,
	/** The builds met the requested commit condition: the IDE may commit. */
	COMMIT,
	/** The builds did not meet the requested commit condition, or no commit was requested. */
	DO_NOT_COMMIT
}
