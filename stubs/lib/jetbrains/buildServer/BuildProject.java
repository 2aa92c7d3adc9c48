/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.messages.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project and its build configurations. Projects are equal when their ids are; they sort by name.
 */
public class BuildProject implements Comparable<BuildProject>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String myProjectId;
	private final String myName;
	private final ArrayList<BuildType> myBuildTypes = new ArrayList<BuildType>();

	public BuildProject(String projectId, String name, @Nullable List<BuildType> buildTypes) {
		myProjectId = projectId;
		myName = name;
		if (buildTypes != null) {
			myBuildTypes.addAll(buildTypes);
		}
	}

	public String getProjectId() {
		return myProjectId;
	}

	public String getName() {
		return myName;
	}

	@NotNull
	public List<BuildType> getBuildTypes() {
		return Collections.unmodifiableList(myBuildTypes);
	}

	/**
	 * @return the worst status of the project's configurations, {@link Status#UNKNOWN} when none has one
	 */
	@NotNull
	public Status getStatus() {
		Status result = Status.UNKNOWN;
		for (BuildType type : myBuildTypes) {
			result = Status.worse(result, type.getStatus());
		}
		return result;
	}

	public int compareTo(@NotNull BuildProject other) {
		final int result = BuildType.compare(myName, other.myName);
		return result != 0 ? result : BuildType.compare(myProjectId, other.myProjectId);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BuildProject && myProjectId != null && myProjectId.equals(((BuildProject) o).myProjectId);
	}

	@Override
	public int hashCode() {
		return myProjectId == null ? 0 : myProjectId.hashCode();
	}

	@Override
	public String toString() {
		return myName;
	}
}
