/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build configuration with its current status, its investigation, its parameters and its latest builds.
 * Configurations are equal when their ids are; they sort by project name, then name.
 */
public class BuildType implements Comparable<BuildType>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String myBuildTypeId;
	private final String myName;
	private final String myProjectId;
	private final String myProjectName;
	private final Status myStatus;
	private final boolean myPaused;
	private final ResponsibilityEntry myResponsibility;
	private final HashMap<String, String> myParameters = new HashMap<String, String>();
	private ArrayList<Build> myRunningBuilds = new ArrayList<Build>();
	private Build myLastChangesFinished;
	private Build myLastChangesSuccessfullyFinished;

	/**
	 * @param status the status of the last finished build, {@link Status#UNKNOWN} when there is none
	 * @param responsibility the investigation, <code>null</code> when there is none
	 * @param parameters the build parameters: configuration parameters by name, system properties as
	 *                   <code>system.name</code>, environment variables as <code>env.NAME</code>
	 */
	public BuildType(String buildTypeId, String name, String projectId, String projectName, Status status, boolean paused,
					 @Nullable ResponsibilityEntry responsibility, @Nullable Map<String, String> parameters) {
		myBuildTypeId = buildTypeId;
		myName = name;
		myProjectId = projectId;
		myProjectName = projectName;
		myStatus = status;
		myPaused = paused;
		myResponsibility = responsibility;
		if (parameters != null) {
			myParameters.putAll(parameters);
		}
	}

	public String getBuildTypeId() {
		return myBuildTypeId;
	}

	public String getName() {
		return myName;
	}

	public String getProjectId() {
		return myProjectId;
	}

	public String getProjectName() {
		return myProjectName;
	}

	/**
	 * @return "project :: configuration"
	 */
	public String getFullName() {
		return myProjectName + " :: " + myName;
	}

	public Status getStatus() {
		return myStatus;
	}

	public boolean isPaused() {
		return myPaused;
	}

	/**
	 * @return the investigation; an entry in state {@link ResponsibilityEntry.State#NONE} when nobody investigates
	 */
	@NotNull
	public ResponsibilityEntry getResponsibilityInfo() {
		return myResponsibility != null ? myResponsibility : ResponsibilityEntry.NONE;
	}

	/**
	 * @return all parameters of the configuration (a copy)
	 */
	@NotNull
	public Map<String, String> getParameters() {
		return new HashMap<String, String>(myParameters);
	}

	/**
	 * @return the parameters a build of this configuration gets from the server (a copy), to be merged with the
	 * parameters given when queueing
	 */
	@NotNull
	public Map<String, String> getBuildParameters() {
		return new HashMap<String, String>(myParameters);
	}

	@NotNull
	public List<Build> getRunningBuilds() {
		return Collections.unmodifiableList(myRunningBuilds);
	}

	public void setRunningBuilds(@Nullable List<Build> runningBuilds) {
		myRunningBuilds = runningBuilds == null ? new ArrayList<Build>() : new ArrayList<Build>(runningBuilds);
	}

	/**
	 * @return the last finished build, <code>null</code> when there is none
	 */
	@Nullable
	public Build getLastChangesFinished() {
		return myLastChangesFinished;
	}

	public void setLastChangesFinished(@Nullable Build build) {
		myLastChangesFinished = build;
	}

	/**
	 * @return the last successful finished build, <code>null</code> when there is none
	 */
	@Nullable
	public Build getLastChangesSuccessfullyFinished() {
		return myLastChangesSuccessfullyFinished;
	}

	public void setLastChangesSuccessfullyFinished(@Nullable Build build) {
		myLastChangesSuccessfullyFinished = build;
	}

	public int compareTo(@NotNull BuildType other) {
		int result = compare(myProjectName, other.myProjectName);
		if (result == 0) result = compare(myName, other.myName);
		if (result == 0) result = compare(myBuildTypeId, other.myBuildTypeId);
		return result;
	}

	static int compare(String a, String b) {
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		final int result = a.compareToIgnoreCase(b);
		return result != 0 ? result : a.compareTo(b);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BuildType && myBuildTypeId != null && myBuildTypeId.equals(((BuildType) o).myBuildTypeId);
	}

	@Override
	public int hashCode() {
		return myBuildTypeId == null ? 0 : myBuildTypeId.hashCode();
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
