/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.messages;

/**
 * The status of a build, a build configuration, a project or a test, from best to worst.
 */
public enum Status {
	NORMAL("Success"),
	WARNING("Warning"),
	FAILURE("Failure"),
	ERROR("Error"),
	UNKNOWN("Unknown");

	private final String myText;

	Status(String text) {
		myText = text;
	}

	/**
	 * @return true for {@link #FAILURE} and {@link #ERROR}
	 */
	public boolean isFailed() {
		return this == FAILURE || this == ERROR;
	}

	/**
	 * @return true for {@link #NORMAL} and {@link #WARNING}: the build passed, possibly with warnings
	 */
	public boolean isSuccessful() {
		return this == NORMAL || this == WARNING;
	}

	/**
	 * @return the worse of two statuses; {@link #UNKNOWN} and <code>null</code> only win over each other
	 */
	public static Status worse(Status a, Status b) {
		if (a == null || a == UNKNOWN) return b == null ? a : b;
		if (b == null || b == UNKNOWN) return a;
		return a.ordinal() >= b.ordinal() ? a : b;
	}

	public String getText() {
		return myText;
	}
}
