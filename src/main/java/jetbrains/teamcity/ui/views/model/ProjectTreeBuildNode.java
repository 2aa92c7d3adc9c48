/*
 * Wraps one build as a tree node, copying its status flags, build number, agent name and web URL
 * out of the Build at construction so display code reads plain fields. The node id is the build id
 * as text. loadData lets a node built from a newer snapshot push its values into this one and
 * reports whether anything visible changed.
 */
package jetbrains.teamcity.ui.views.model;

import java.text.MessageFormat;

import jetbrains.buildServer.Build;
import jetbrains.teamcity.core.Util;

/**
 * Adapter of {@link Build} for JFace tree viewer
 * 
 */
public class ProjectTreeBuildNode extends ProjectTreeNode  {
	private String myName;
	private boolean myIsFailed;
	private boolean myIsSuccessful;
	private boolean myIsFinished;
	private boolean myIsPersonal;
	private String myBuildNumber;
	private String myAgentInfo;
	private String myURL;
	/**
	 * Set once at construction; loadData does not replace it, so getBuild keeps returning the
	 * instance this node was first created for.
	 */
	private final Build myBuild;
	
	public ProjectTreeBuildNode(ProjectTreeNode parent, Build instance) {
		super(parent, Long.toString(instance.getBuildId()));
		
		myIsFailed = instance.getBuildStatus().isFailed();
		myIsSuccessful = instance.getBuildStatus().isSuccessful();
		myIsFinished = instance.isFinished();
		myIsPersonal = instance.isPersonal();
		myBuildNumber = instance.getBuildNumber();
		// The label is a localized pattern filled with the build number.
		myName = MessageFormat.format(Messages.getString("ProjectTreeBuildNode.name"),myBuildNumber); //$NON-NLS-1$
		myAgentInfo = instance.getAgentName();
		
		myURL = Util.getBuildUrl(instance);		
		myBuild = instance;
	}
	
	public Build getBuild() {
		return myBuild;
	}
	
	public String getURL() {
		return myURL;
	}
	
	public boolean isSuccessful() {
		return myIsSuccessful;
	}
	
	public boolean isPersonal() {
		return myIsPersonal;
	}
	
	public boolean isFailed() {
		return myIsFailed;
	}
	
	public boolean isFinished() {
		return myIsFinished;
	}
	
	public String getName() {
		return myName;
	}
		
	public String getBuildNumber() {
		return myBuildNumber;
	}
	
	public String getAgentInfo() {
		return myAgentInfo;
	}
	
	protected boolean loadData(ProjectTreeNode node) {
		// The cast requires the caller to pass a node of this same type; any other node throws
		// ClassCastException.
		ProjectTreeBuildNode buildNode = (ProjectTreeBuildNode) node;
		// The URL is left out of the comparison, so a difference only in the URL is copied below
		// but is not reported as a change.
		boolean changed = !myName.equals(buildNode.myName) || 
				myIsFailed !=  buildNode.myIsFailed ||
				!myBuildNumber.equals(buildNode.myBuildNumber) ||
				myIsFinished !=  buildNode.myIsFinished ||
				myIsSuccessful !=  buildNode.myIsSuccessful ||
				myIsPersonal !=  buildNode.myIsPersonal ||
				!myAgentInfo.equals(buildNode.myAgentInfo);

		myName = buildNode.myName;
		myIsFailed =  buildNode.myIsFailed;
		myIsFinished =  buildNode.myIsFinished;
		myBuildNumber = buildNode.myBuildNumber;
		myIsPersonal = buildNode.myIsPersonal;
		myIsSuccessful = buildNode.myIsSuccessful;
		myAgentInfo = buildNode.myAgentInfo;
		myURL = buildNode.myURL;
		
		return changed;
	}	
}
