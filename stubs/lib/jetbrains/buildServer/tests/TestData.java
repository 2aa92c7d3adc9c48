/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.tests;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A failed test of a build, with its investigation and mute state.
 */
public class TestData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TestInfo myTestInfo;
	private TestResponsibilityData myResponsibilityData;
	private TestCurrentMuteData myCurrentMuteData;
	private final long myTestNameId;
	private final boolean myNewFailed;
	private final boolean myFixed;

	/**
	 * @param testNameId the server's id of the test name (used in the test details page URL)
	 * @param newFailed the test failed for the first time in this build
	 * @param fixed the test has passed in a later build already
	 */
	public TestData(@NotNull TestInfo testInfo, @Nullable TestResponsibilityData responsibilityData, @Nullable TestCurrentMuteData currentMuteData,
					long testNameId, boolean newFailed, boolean fixed) {
		myTestInfo = testInfo;
		myResponsibilityData = responsibilityData;
		myCurrentMuteData = currentMuteData;
		myTestNameId = testNameId;
		myNewFailed = newFailed;
		myFixed = fixed;
	}

	@NotNull
	public TestInfo getTestInfo() {
		return myTestInfo;
	}

	@Nullable
	public TestResponsibilityData getResponsibilityData() {
		return myResponsibilityData;
	}

	/**
	 * Replaces the investigation held here, e.g. after the user took it.
	 */
	public void updateResponsibilityData(@Nullable TestResponsibilityData responsibilityData) {
		myResponsibilityData = responsibilityData;
	}

	@Nullable
	public TestCurrentMuteData getCurrentMuteData() {
		return myCurrentMuteData;
	}

	public void updateCurrentMuteData(@Nullable TestCurrentMuteData currentMuteData) {
		myCurrentMuteData = currentMuteData;
	}

	public long getTestNameId() {
		return myTestNameId;
	}

	public boolean isNewFailed() {
		return myNewFailed;
	}

	public boolean isFixed() {
		return myFixed;
	}

	/** The same failed test of the same build (the plug-in's TestView wraps these and compares wrapper and wrapped). */
	@Override
	public boolean equals(Object o) {
		return o instanceof TestData && ((TestData) o).getTestNameId() == getTestNameId()
				&& ((TestData) o).getTestInfo().getSequenceNumber() == getTestInfo().getSequenceNumber();
	}

	@Override
	public int hashCode() {
		return (int) getTestNameId() * 31 + getTestInfo().getSequenceNumber();
	}

	@Override
	public String toString() {
		return myTestInfo.toString();
	}
}
