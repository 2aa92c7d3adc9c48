/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.responsibility.impl;

import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.responsibility.ResponsibilityId;

import org.jetbrains.annotations.NotNull;

/**
 * The investigation of a build configuration.
 */
public class BuildTypeResponsibilityId extends ResponsibilityId {
	private static final long serialVersionUID = 1L;

	private final String myBuildTypeId;

	public BuildTypeResponsibilityId(String buildTypeId, String projectId) {
		super(projectId);
		myBuildTypeId = buildTypeId;
	}

	@NotNull
	public static BuildTypeResponsibilityId createFor(@NotNull BuildType buildType) {
		return new BuildTypeResponsibilityId(buildType.getBuildTypeId(), buildType.getProjectId());
	}

	public String getBuildTypeId() {
		return myBuildTypeId;
	}

	@Override
	public String toString() {
		return "configuration " + myBuildTypeId;
	}
}
