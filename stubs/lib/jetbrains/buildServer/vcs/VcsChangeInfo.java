/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.vcs;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * One changed file (or directory) of a change.
 */
public class VcsChangeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * What happened to the file.
	 */
	public enum Type {
		ADDED,
		CHANGED,
		REMOVED,
		DIRECTORY_ADDED,
		DIRECTORY_CHANGED,
		DIRECTORY_REMOVED
	}

	private final Type myType;
	private final String myFileName;
	private final String myRelativeFileName;

	/**
	 * @param fileName the full path of the file in version control
	 * @param relativeFileName the path relative to the version control root
	 */
	public VcsChangeInfo(@NotNull Type type, @NotNull String fileName, @NotNull String relativeFileName) {
		myType = type;
		myFileName = fileName;
		myRelativeFileName = relativeFileName;
	}

	@NotNull
	public Type getType() {
		return myType;
	}

	@NotNull
	public String getFileName() {
		return myFileName;
	}

	@NotNull
	public String getRelativeFileName() {
		return myRelativeFileName;
	}

	@Override
	public String toString() {
		return myType + " " + myFileName;
	}
}
