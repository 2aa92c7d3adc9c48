/*
 * Builds the two view trees from a server summary. The project tree holds visible projects, their
 * visible configurations and selected builds. The changes tree holds regular changes and personal
 * changes that have a session, grouped into today, yesterday and older. Each call returns a new
 * root node, and any empty level gets an empty-marker node whose type tells the label why nothing
 * is shown. The group mode is only stored and returned by this class.
 */
package jetbrains.teamcity.ui.views.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.PersonalBuildsSnapshot;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.util.Dates;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;

/**
 * creates a project tree model from {@link TeamServerSummary}
 * 
 * 
 */
public class ProjectTreeModelFactory {
	private static final String CHANGES_NODE = "changes"; //$NON-NLS-1$

	private static final String SUMMARY_NODE = "summary"; //$NON-NLS-1$

	public static final int NO_GROUP = 0;
	public static final int DATE_GROUP = 1;
	public static final int BUILD_STATUS_GROUP = 2;

	private int myGroupMode;

	public void setGroupMode(int groupMode) {
		myGroupMode = groupMode;
	}

	public int getGroupMode() {
		return myGroupMode;
	}

	/**
	 * Creates a dependent JFace model for project subtree
	 * 
	 * @param summary
	 *            server summary holding the projects
	 * @return JFace model for tree viewer
	 */
	public ProjectTreeNode createProjectTree(TeamServerSummary summary) {
		ProjectTreeSummaryNode root = new ProjectTreeSummaryNode(null,
				SUMMARY_NODE);

		List<BuildProject> projects = summary.getProjects();
		
		for (BuildProject project : projects) {
			if (summary.projectIsVisible(project)) {
				ProjectTreeProjectNode projectNode = new ProjectTreeProjectNode(
						root, project);
				root.addChild(projectNode);
				
				List<? extends BuildType> buildTypes = project.getBuildTypes();
				// The order counts only visible configurations, starting at 0, so hidden ones
				// leave no gaps in the numbering used by compareTo.
				int order = 0;
				for (BuildType type : buildTypes){
					if (summary.configurationIsVisible(type)) {
						ProjectTreeBuildTypeNode typeNode = new ProjectTreeBuildTypeNode(
								projectNode, type , order++);
						projectNode.addChild(typeNode);

						// add running builds
						List<? extends Build> builds = type
								.getRunningBuilds();
						for (Build build : builds) {
							if (!build.isPersonal())
								typeNode.addChild(new ProjectTreeBuildNode(
										typeNode, build));
						}
						// add last finished and last successful builds
						Build lastChangesFinished = type
								.getLastChangesFinished();
						// The last successful build is looked up only when a last finished build
						// exists. It is added as a second node only when its id differs: finished
						// build 42 failed and successful build 40 give two nodes, while if both
						// are 42 only one is shown.
						if (lastChangesFinished != null) {
							// A personal last finished build is not shown, but it still serves as
							// the id reference for the last successful build.
							if (!lastChangesFinished.isPersonal()) {
								typeNode
										.addChild(new ProjectTreeBuildNode(typeNode,
												lastChangesFinished));
							}
							Build lastChangesSuccessfullyFinished = type
									.getLastChangesSuccessfullyFinished();
							if (lastChangesSuccessfullyFinished != null) {
								if (lastChangesFinished.getBuildId() != lastChangesSuccessfullyFinished
										.getBuildId()) {
									typeNode
											.addChild(new ProjectTreeBuildNode(typeNode,
													lastChangesSuccessfullyFinished));
								}
							}
						}
					}
				}
				
				//set to the next parent empty node if there is no visible build types for this project
				if (projectNode.getChildren().isEmpty()) {
					// Reached when none of the project's configurations is visible; the marker's
					// id is based on the project id.
					ProjectTreeEmptyNode empty = new ProjectTreeEmptyNode(
							projectNode, project.getProjectId());
					empty
							.setType(ProjectTreeEmptyNode.NO_CONFIGURATIONS);
					projectNode.addChild(empty);
				}	
				
			}
		}
		
		//set to the next parent empty node if there is no projects in summary
		if (root.getChildren().isEmpty()) {
			// With no visible projects the root gets a single NO_PROJECTS marker, so the view
			// shows a reason instead of an empty tree.
			ProjectTreeEmptyNode empty = new ProjectTreeEmptyNode(
					null, SUMMARY_NODE);
			empty
					.setType(ProjectTreeEmptyNode.NO_PROJECTS);
			root.addChild(empty);
		}
		return root;
	}

	public ProjectTreeNode createChangesTree(TeamServerSummary summary) {
		Collection<UserChangeInfo> changes = summary.getChanges();
		List<UserChangeInfo> personal = summary.getPersonalChanges();
		List<UserChangeInfo> allChanges = new ArrayList<UserChangeInfo>();
		for (UserChangeInfo change: changes) {
			allChanges.add(change);
		}
		
		//add only personal changes that have a remote run session
		PersonalBuildsSnapshot snapshot = Activator.getDefault().getSnapshot().getPersonalSnapshot();
		// A personal change is kept only when the personal snapshot has a remote-run session for
		// its modification id; all regular changes are kept.
		for (UserChangeInfo change: personal) {
			RemoteRunSessionData data = snapshot.findSessionByChangeId(change.getModification().getId());
			if (data == null) continue;
			allChanges.add(change);
		}
		
		//sort in reverse order
		Collections.sort(allChanges, new Comparator<UserChangeInfo>() {
			// Sorts ascending by VCS date and is reversed below, so the newest change comes first
			// within each date group.
			public int compare(UserChangeInfo o1, UserChangeInfo o2) {
				return o1.getModification().getVcsDate().compareTo(o2.getModification().getVcsDate());
			}
		});
		Collections.reverse(allChanges);
		
		ProjectTreeSummaryNode root = new ProjectTreeSummaryNode(null,
				CHANGES_NODE);

		// group changes by date
		// create date nodes
		ProjectTreeDateNode today = new ProjectTreeDateNode(root,
				ProjectTreeDateNode.TODAY);
		ProjectTreeDateNode yesterday = new ProjectTreeDateNode(root,
				ProjectTreeDateNode.YESTERDAY);
		ProjectTreeDateNode older = new ProjectTreeDateNode(root,
				ProjectTreeDateNode.OLDER);
		root.addChild(today);
		root.addChild(yesterday);
		root.addChild(older);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The current time truncated by Dates.truncateTime and the point one day before it bound
		// the today and yesterday groups.
		Date todayStart = Dates.truncateTime(calendar.getTime());
		Date yesterdayStart = Dates.daysBefore(todayStart, 1);

		for (UserChangeInfo change : allChanges) {
			Date date = change.getModification().getVcsDate();
			ProjectTreeDateNode parent;
			// The after check is strict. With the day starting at 00:00, a change at 09:00 today
			// goes to today, one at 23:00 the previous day goes to yesterday, and one exactly at
			// today's start also goes to yesterday.
			if (date.after(todayStart)) {
				parent = today;
			} else if (date.after(yesterdayStart)) {
				parent = yesterday;
			} else {
				parent = older;
			}
			ProjectTreeChangeNode child = new ProjectTreeChangeNode(parent, change);
			parent.addChild(child);
			// The session is looked up again for a personal modification and attached to its node;
			// regular changes get none, so their getRemoteRunData returns null.
			if (change.getModification().isPersonal()) {
				RemoteRunSessionData data = snapshot.findSessionByChangeId(change.getModification().getId());
				if (data != null) {
					child.setRemoteRunSessionData(data);
				} else {
					Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity",
							String.format("Could not find RemoteRunSessionData for \"%s : %s : %s\"" ,change.getModification().getId(), change.getModification().getDescription(), change.getModification().getVcsDate()));
				}
			}
		}
		// Each date group left without changes gets a NO_CHANGES marker, so all three groups
		// always show at least one child.
		if (today.getChildren().isEmpty()) {
			ProjectTreeEmptyNode node  = new ProjectTreeEmptyNode(today, ProjectTreeDateNode.TODAY);
			node.setType(ProjectTreeEmptyNode.NO_CHANGES);
			today.addChild(node);
		}
		if (yesterday.getChildren().isEmpty()) {
			ProjectTreeEmptyNode node = new ProjectTreeEmptyNode(yesterday, ProjectTreeDateNode.YESTERDAY);
			node.setType(ProjectTreeEmptyNode.NO_CHANGES);
			yesterday.addChild(node);
		}
		if (older.getChildren().isEmpty()) {
			ProjectTreeEmptyNode node = new ProjectTreeEmptyNode(older, ProjectTreeDateNode.OLDER);
			node.setType(ProjectTreeEmptyNode.NO_CHANGES);
			older.addChild(node);
		}

		return root;
	}
}
