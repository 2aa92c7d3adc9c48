/*
 * Tree node for one build configuration, holding its name, success and failure flags, web URL and,
 * while the responsibility entry is alive, who is responsible, since when and with what comment.
 * The position given at construction drives compareTo. update swaps in the children and field
 * values of a node rebuilt from a fresh snapshot, then asks the viewer to redraw this node.
 * AdapterFactory reads getBuildType from it for BuildType and work-item adaptation.
 */
package jetbrains.teamcity.ui.views.model;

import java.util.Date;

import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.users.User;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.workflow.WorkflowUtil;
import jetbrains.teamcity.ui.views.tree.GroupTreeViewer;

import org.eclipse.core.runtime.IAdaptable;
import org.jetbrains.annotations.Nullable;

public class ProjectTreeBuildTypeNode extends ProjectTreeNode implements IAdaptable,
		Comparable<ProjectTreeBuildTypeNode> {
	private String myName;
	private boolean myIsFailed;
	private boolean myIsSuccessful;
	private String myURL;
	
	@Nullable
	private String myResponsibleComment;
	@Nullable
	private User myResponsibleUser;
	@Nullable
	private Date myResponsibleSince;
	
	private BuildType myBuildType;
	
	/**
	 * Fixed at construction; loadData does not copy it, so a refreshed node keeps its original
	 * sort position.
	 */
	private final Integer myOrder;

	/**
	 * @param parent
	 * @param buildType
	 * @param order consecutive order in project
	 */
	public ProjectTreeBuildTypeNode(ProjectTreeNode parent, BuildType buildType, int order) {
		super(parent, buildType.getBuildTypeId());
		myName = buildType.getName();
		myIsSuccessful = buildType.getStatus().isSuccessful();
		myIsFailed = buildType.getStatus().isFailed();
		ResponsibilityEntry entry = buildType.getResponsibilityInfo();
		// Responsibility fields are filled only for an entry WorkflowUtil accepts as alive;
		// otherwise all three stay null.
		if (WorkflowUtil.isAlive(entry)) {
			myResponsibleComment = entry.getComment();
			myResponsibleUser = entry.getResponsibleUser();
			myResponsibleSince = entry.getTimestamp();
		} else {
			myResponsibleComment = null;
			myResponsibleUser = null;
			myResponsibleSince = null;
		}

		myURL = Util.getBuildTypeUrl(buildType);
		myBuildType = buildType;
		myOrder = order;
	}
	
	public BuildType getBuildType() {
		return myBuildType;
	}
	
	public String getURL() {
		return myURL;
	}
	
	public String getResponsibleComment() {
		return myResponsibleComment;
	}
	
	public Date getResponsibleSince() {
		return myResponsibleSince;
	}

	public User getResponsibleUser() {
		return myResponsibleUser;
	}

	public String getName() {
		return myName;
	}
	
	public boolean isFailed() {
		return myIsFailed;
	}
	
	public boolean isSuccessful() {
		return myIsSuccessful;
	}
			
	@Override
	public void update(GroupTreeViewer viewer, ProjectTreeNode newNode) {
		//copy everything
		getChildren().clear();
		// The new node's children are re-added to this one after clearing, so the old child list
		// is replaced rather than merged.
		for (ProjectTreeNode child: newNode.getChildren()) addChild(child);
		if (loadData(newNode)) {
			viewer.update(new Object[]{this});			
		}
	}

	protected boolean loadData(ProjectTreeNode node) {
		ProjectTreeBuildTypeNode typeNode = (ProjectTreeBuildTypeNode) node;
		boolean changed = !myName.equals(typeNode.myName) || 
				myIsFailed !=  typeNode.myIsFailed ||
				myIsSuccessful !=  typeNode.myIsSuccessful;
		//load unconditionally
		myName = typeNode.myName;
		myIsFailed =  typeNode.myIsFailed;
		myIsSuccessful =  typeNode.myIsSuccessful;
		myResponsibleComment = typeNode.getResponsibleComment();
		myResponsibleSince = typeNode.getResponsibleSince();
		myResponsibleUser = typeNode.getResponsibleUser();
		myURL = typeNode.myURL;
		myBuildType = typeNode.myBuildType;
		// This overrides the comparison above, so loadData reports a change every time and update
		// always asks the viewer to redraw.
		changed = true;
		return changed;
	}

	/**
	 * Negates the ascending comparison: orders 0 and 2 give 0 - (-1) = 1, so the node with the
	 * higher order sorts first.
	 */
	public int compareTo(ProjectTreeBuildTypeNode other) {
		//reverse order
		return 0 - myOrder.compareTo(other.myOrder); 
	}
}
