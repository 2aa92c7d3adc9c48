/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.tests;

import java.io.Serializable;

import jetbrains.buildServer.messages.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One run of a test in a build: its outcome, stack trace and output.
 */
public class TestInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TestName myTestName;
	private final Status myStatus;
	private final int mySequenceNumber;
	private final String myStacktrace;
	private final String myStdOutput;
	private final String myErrOutput;

	/**
	 * @param sequenceNumber the number of the test run within its build (the <code>testId</code> a browser asks the IDE to show)
	 * @param stacktrace the failure: the exception line first, then the stack frames
	 */
	public TestInfo(@NotNull TestName testName, @NotNull Status status, int sequenceNumber, @Nullable String stacktrace,
					@Nullable String stdOutput, @Nullable String errOutput) {
		myTestName = testName;
		myStatus = status;
		mySequenceNumber = sequenceNumber;
		myStacktrace = stacktrace;
		myStdOutput = stdOutput;
		myErrOutput = errOutput;
	}

	@NotNull
	public TestName getTestName() {
		return myTestName;
	}

	/**
	 * @return the full test name
	 */
	@NotNull
	public String getName() {
		return myTestName.getAsString();
	}

	@NotNull
	public Status getStatus() {
		return myStatus;
	}

	public int getSequenceNumber() {
		return mySequenceNumber;
	}

	@NotNull
	public String getStacktrace() {
		return myStacktrace != null ? myStacktrace : "";
	}

	/**
	 * @return the first line of the stack trace: the failure message
	 */
	@NotNull
	public String getStacktraceMessage() {
		final String trace = getStacktrace().trim();
		final int end = trace.indexOf('\n');
		return (end < 0 ? trace : trace.substring(0, end)).trim();
	}

	@NotNull
	public String getStdOutput() {
		return myStdOutput != null ? myStdOutput : "";
	}

	@NotNull
	public String getErrOutput() {
		return myErrOutput != null ? myErrOutput : "";
	}

	@Override
	public String toString() {
		return getName() + " (" + myStatus + ")";
	}
}
