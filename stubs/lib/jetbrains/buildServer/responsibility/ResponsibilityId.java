/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.responsibility;

import java.io.Serializable;

/**
 * Names what an investigation is about: a build configuration or a test of a project.
 */
public abstract class ResponsibilityId implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String myProjectId;

	protected ResponsibilityId(String projectId) {
		myProjectId = projectId;
	}

	public String getProjectId() {
		return myProjectId;
	}
}
