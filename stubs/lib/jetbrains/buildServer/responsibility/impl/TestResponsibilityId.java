/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.responsibility.impl;

import jetbrains.buildServer.responsibility.ResponsibilityId;
import jetbrains.buildServer.tests.TestName;

import org.jetbrains.annotations.NotNull;

/**
 * The investigation of a test in a project.
 */
public class TestResponsibilityId extends ResponsibilityId {
	private static final long serialVersionUID = 1L;

	private final TestName myTestName;

	public TestResponsibilityId(String projectId, TestName testName) {
		super(projectId);
		myTestName = testName;
	}

	@NotNull
	public static TestResponsibilityId createFor(@NotNull String projectId, @NotNull TestName testName) {
		return new TestResponsibilityId(projectId, testName);
	}

	public TestName getTestName() {
		return myTestName;
	}

	@Override
	public String toString() {
		return "test " + myTestName + " in project " + getProjectId();
	}
}
