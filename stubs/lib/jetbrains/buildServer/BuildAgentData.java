/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;

/**
 * A build agent. Agents are equal when their ids are.
 */
public class BuildAgentData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int myId;
	private final String myName;
	private final boolean myConnected;
	private final boolean myEnabled;

	public BuildAgentData(int id, String name, boolean connected, boolean enabled) {
		myId = id;
		myName = name;
		myConnected = connected;
		myEnabled = enabled;
	}

	public int getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public boolean isConnected() {
		return myConnected;
	}

	public boolean isEnabled() {
		return myEnabled;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BuildAgentData && ((BuildAgentData) o).myId == myId;
	}

	@Override
	public int hashCode() {
		return myId;
	}

	@Override
	public String toString() {
		return myName;
	}
}
