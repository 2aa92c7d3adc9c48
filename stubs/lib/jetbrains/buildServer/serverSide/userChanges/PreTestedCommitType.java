/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverSide.userChanges;

import org.jetbrains.annotations.Nullable;

/**
 * When the IDE should commit a personal change once its builds have ended.
 */
public enum PreTestedCommitType {
	NONE("none"),
	COMMIT_IF_SUCCESSFUL("ifSuccessful"),
	COMMIT_IF_NO_NEW_FAILURES("ifNoNewFailures");

	private final String myId;

	PreTestedCommitType(String id) {
		myId = id;
	}

	/**
	 * @return the id that travels in the <code>commitType</code> parameter of an uploaded change
	 */
	public String getId() {
		return myId;
	}

	/**
	 * @return the type with the given id, or <code>null</code>
	 */
	@Nullable
	public static PreTestedCommitType findById(@Nullable String id) {
		for (PreTestedCommitType type : values()) {
			if (type.myId.equals(id)) return type;
		}
		return null;
	}
}
