/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;

import jetbrains.buildServer.messages.Status;

import org.jetbrains.annotations.Nullable;

/**
 * A status together with the text that explains it, e.g. "Tests failed: 2 (1 new), passed: 40".
 */
public class StatusDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Status myStatus;
	private final String myText;

	public StatusDescriptor(Status status, @Nullable String text) {
		myStatus = status;
		myText = text;
	}

	public Status getStatus() {
		return myStatus;
	}

	@Nullable
	public String getText() {
		return myText;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StatusDescriptor)) return false;
		final StatusDescriptor other = (StatusDescriptor) o;
		return myStatus == other.myStatus && (myText == null ? other.myText == null : myText.equals(other.myText));
	}

	@Override
	public int hashCode() {
		return (myStatus == null ? 0 : myStatus.hashCode()) * 31 + (myText == null ? 0 : myText.hashCode());
	}

	@Override
	public String toString() {
		return myText != null ? myText : String.valueOf(myStatus);
	}
}
