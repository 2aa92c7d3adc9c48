/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.messages.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the server tells the IDE about the user's world: the projects and configurations the user can see, which of
 * them the user watches, and the user's recent changes and personal changes.
 * <p>
 * When the summary was asked for a set of local paths (the IDE filters the summary by the current projects), the
 * server also names the configurations that build those paths; only watched configurations among them are visible.
 */
public class TeamServerSummary implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<BuildProject> myProjects = new ArrayList<BuildProject>();
	private final HashSet<String> myWatchedConfigurationIds = new HashSet<String>();
	private final HashSet<String> myFilterConfigurationIds;
	private final ArrayList<UserChangeInfo> myChanges = new ArrayList<UserChangeInfo>();
	private final ArrayList<UserChangeInfo> myPersonalChanges = new ArrayList<UserChangeInfo>();

	/**
	 * An empty summary: what the IDE shows before it has heard from a server.
	 */
	public TeamServerSummary() {
		this(null, null, null, null, null);
	}

	/**
	 * @param projects every project the user can see, with its configurations
	 * @param watchedConfigurationIds the configurations the user watches
	 * @param filterConfigurationIds the configurations that build the paths the summary was asked for;
	 *                               <code>null</code> when it was asked for no paths (no filter)
	 * @param changes the user's recent commits
	 * @param personalChanges the user's personal changes
	 */
	public TeamServerSummary(@Nullable List<BuildProject> projects, @Nullable Collection<String> watchedConfigurationIds,
							 @Nullable Collection<String> filterConfigurationIds, @Nullable List<UserChangeInfo> changes,
							 @Nullable List<UserChangeInfo> personalChanges) {
		if (projects != null) myProjects.addAll(projects);
		if (watchedConfigurationIds != null) myWatchedConfigurationIds.addAll(watchedConfigurationIds);
		myFilterConfigurationIds = filterConfigurationIds == null ? null : new HashSet<String>(filterConfigurationIds);
		if (changes != null) myChanges.addAll(changes);
		if (personalChanges != null) myPersonalChanges.addAll(personalChanges);
	}

	@NotNull
	public List<BuildProject> getProjects() {
		return Collections.unmodifiableList(myProjects);
	}

	@NotNull
	public Set<String> getWatchedConfigurationIds() {
		return Collections.unmodifiableSet(myWatchedConfigurationIds);
	}

	@NotNull
	public Collection<UserChangeInfo> getChanges() {
		return Collections.unmodifiableList(myChanges);
	}

	@NotNull
	public List<UserChangeInfo> getPersonalChanges() {
		return Collections.unmodifiableList(myPersonalChanges);
	}

	/**
	 * @return true for a watched configuration that passes the filter, if any
	 */
	public boolean configurationIsVisible(@NotNull BuildType type) {
		final String id = type.getBuildTypeId();
		return myWatchedConfigurationIds.contains(id) && (myFilterConfigurationIds == null || myFilterConfigurationIds.contains(id));
	}

	/**
	 * @return true when one of the project's configurations is visible
	 */
	public boolean projectIsVisible(@NotNull BuildProject project) {
		for (BuildType type : project.getBuildTypes()) {
			if (configurationIsVisible(type)) return true;
		}
		return false;
	}

	/**
	 * @return the number of projects with watched configurations that the filter hides entirely
	 */
	public int getFilteredOutProjectsCount() {
		if (myFilterConfigurationIds == null) return 0;
		int count = 0;
		for (BuildProject project : myProjects) {
			boolean watched = false;
			for (BuildType type : project.getBuildTypes()) {
				watched |= myWatchedConfigurationIds.contains(type.getBuildTypeId());
			}
			if (watched && !projectIsVisible(project)) count++;
		}
		return count;
	}

	/**
	 * @return the worst status of the visible configurations, {@link Status#UNKNOWN} when none has one
	 */
	@NotNull
	public Status getStatus() {
		Status result = Status.UNKNOWN;
		for (BuildProject project : myProjects) {
			for (BuildType type : project.getBuildTypes()) {
				if (configurationIsVisible(type)) {
					result = Status.worse(result, type.getStatus());
				}
			}
		}
		return result;
	}

	/**
	 * @return the configuration with that id among all projects, <code>null</code> when there is none
	 */
	@Nullable
	public BuildType findConfigurationById(@Nullable String id) {
		if (id == null) return null;
		for (BuildProject project : myProjects) {
			for (BuildType type : project.getBuildTypes()) {
				if (id.equals(type.getBuildTypeId())) return type;
			}
		}
		return null;
	}
}
