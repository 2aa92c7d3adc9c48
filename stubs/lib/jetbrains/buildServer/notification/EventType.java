/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.notification;

/**
 * The kind of an event the server notifies the IDE of.
 */
public enum EventType {
	BUILD_STARTED("Build started"),
	BUILD_SUCCESSFUL("Build successful"),
	BUILD_FAILED("Build failed"),
	BUILD_FAILING("Build is failing"),
	RESPONSIBILITY_CHANGES("Investigation changed"),
	TEST_RESPONSIBILITY_CHANGES("Test investigation changed");

	private final String myName;

	EventType(String name) {
		myName = name;
	}

	/**
	 * @return the human readable name of the event kind
	 */
	public String getName() {
		return myName;
	}
}
