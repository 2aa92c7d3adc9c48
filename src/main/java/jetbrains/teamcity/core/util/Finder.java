/*
 * Looks up build configurations and projects in the snapshot's current project summary by linear
 * scan, returning the first match or null.
 */
package jetbrains.teamcity.core.util;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamCitySnapshot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Finder {
	/**
	 * The id match is exact and case-sensitive, and a null id returns null without scanning.
	 */
	@Nullable
	public static BuildType findBuildTypeById(
			@NotNull TeamCitySnapshot snapshot, @Nullable String buildTypeId) {
		if (buildTypeId == null) {
			return null;
		}
		for (BuildProject prj : snapshot.getSummaryProvider().getSummary()
				.getProjects()) {
			for (BuildType type : prj.getBuildTypes()) {
				if (type.getBuildTypeId().equals(buildTypeId)) {
					return type;
				}
			}
		}
		return null;
	}

	@Nullable
	public static BuildProject findBuildProjectById(
			@NotNull TeamCitySnapshot snapshot, @NotNull String projectId) {
		for (BuildProject prj : snapshot.getSummaryProvider().getSummary()
				.getProjects()) {
			if (prj.getProjectId().equals(projectId)) {
				return prj;
			}
		}
		return null;
	}

	/**
	 * Names match without regard to case, and every project with a matching name is searched in
	 * order until one holds a configuration with a matching name.
	 */
	@Nullable
	public static BuildType findBuildTypeByName(
			@NotNull TeamCitySnapshot snapshot, @Nullable String prjName,
			@Nullable String cfgName) {
		if (prjName == null || cfgName == null) {
			return null;
		}

		for (BuildProject prj : snapshot.getSummaryProvider().getSummary()
				.getProjects()) {
			if (prj.getName().equalsIgnoreCase(prjName)) {
				for (BuildType type : prj.getBuildTypes()) {
					if (type.getName().equalsIgnoreCase(cfgName)) {
						return type;
					}
				}
			}
		}

		return null;
	}
}
