/*
 * Tree node for one VCS change, holding its UserChangeInfo and, for personal changes, the
 * remote-run session data the factory attaches. Its children, resource nodes for the files of a
 * remote run, are built lazily through the snapshot's process manager the first time getChildren
 * or hasChildren is called. loadData takes over a newer node's change info and session data. It
 * reports a change when change status, build types, builds, their statuses and descriptors, or the
 * personal descriptor status differ. Nodes sort by ascending modification id.
 */
package jetbrains.teamcity.ui.views.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.StatusDescriptor;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.serverSide.userChanges.PersonalChangeDescriptor;
import jetbrains.buildServer.vcs.VcsFileModification;
import jetbrains.buildServer.vcs.VcsModification;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.core.remote.RemoteRunManager2;

/**
 * Tree node that represents a single change
 *
 */
public class ProjectTreeChangeNode extends ProjectTreeNode implements Comparable<ProjectTreeChangeNode> {

	private UserChangeInfo myChangeInfo;
	private RemoteRunSessionData myRemoteRunSessionData;
	private final String myURL;
	/**
	 * Null until the first getChildren call; once the loading runnable has run it holds a list,
	 * which is empty when nothing matched or loading failed.
	 */
	private ArrayList<ProjectTreeNode> myChildren;
	
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		// Returns the node itself when the requested type is this class or one of its supertypes,
		// before the change-specific types are checked; the session data comes back null for
		// changes that have none.
		boolean instance = adapter.isAssignableFrom(getClass());
		if (instance)
			return this;
		else if (UserChangeInfo.class == adapter) {
			return myChangeInfo;
		} else if (RemoteRunSessionData.class == adapter) {
			return myRemoteRunSessionData;
		} else return super.getAdapter(adapter);
	}
	
	protected ProjectTreeChangeNode(ProjectTreeNode parent, UserChangeInfo changeInfo) {
		// The prefix keeps change ids apart from bare numeric ids such as a build node's build id.
		super(parent,"change_" + Long.toString(changeInfo.getModification().getId())); //$NON-NLS-1$
		myChangeInfo = changeInfo;
		myURL = Util.getChangeUrl(changeInfo);
	}
	
	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}
	
	public Collection<ProjectTreeNode> getChildren() {
		// load children on demand because it is rather expensive to load all
		// remote-run stuff
		if (myChildren == null)
			loadChildren();
		return myChildren;
	}
	
	private void loadChildren() {
		final ProjectTreeChangeNode node = this;
		Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable() {
			public void run() {
				// Assigned before anything can fail, so getChildren returns an empty list instead
				// of null when the remote-run context cannot be read.
				myChildren = new ArrayList<ProjectTreeNode>();
				try {
					VcsModification modification = myChangeInfo.getModification();
					ITCRemoterunContext context = RemoteRunManager2.load(modification.getId());
					ArrayList<ProjectTreeResourceNode> children = new ArrayList<ProjectTreeResourceNode>();
					@SuppressWarnings("unchecked") Collection<RemoteResource> rresources = (Collection<RemoteResource>) context.get(Constants.ProjectProps.RR_REMOTE_REF_KEY);
					if (rresources != null) for (RemoteResource ress: rresources) {
						String url = ress.getRemoteID();
						// Each remote resource is matched to a file modification by using its
						// remote id as a path; resources without a match are logged and skipped.
						VcsFileModification m = modification.findChangeByPath(url);
						if (m != null) {
							children.add(new ProjectTreeResourceNode(node,ress, m));
						} else {
							Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", "Cannot find change by path, modification id=" + modification.getId() + ", url=" + url);
						}
					}
					//sort - first directories nodes then file nodes
					Collections.sort(children, new Comparator<ProjectTreeResourceNode>(){
						public int compare(ProjectTreeResourceNode o1,
								ProjectTreeResourceNode o2) {
							// Directories come before files, and each group is ordered by URI:
							// directory b, file a and directory c sort as b, c, a.
							if (o1.isDirectory() && o2.isDirectory()) return o1.getURI().compareTo(o2.getURI());
							if (o1.isDirectory()) return -1;
							if (o2.isDirectory()) return 1;
							return o1.getURI().compareTo(o2.getURI());
						}
					});
					myChildren.addAll(children);
				}catch (Exception e) {
					// Children are copied into myChildren only after sorting succeeds, so a
					// failure here leaves the list empty and is only logged.
					Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
				}
			}
		}, "Loading children", ConnectionStatusListener.ErrorProcessingKind.RETHROW);
	}
	
	public UserChangeInfo getChangeInfo() {
		return myChangeInfo;
	}
	
	protected boolean loadData(ProjectTreeNode node) {
		ProjectTreeChangeNode changeNode = (ProjectTreeChangeNode) node;
		// The old and new change info are compared before the fields are overwritten; the node
		// reports a change when they differ.
		boolean equals = equals(myChangeInfo,changeNode.myChangeInfo);
		myChangeInfo = changeNode.myChangeInfo;
		myRemoteRunSessionData = changeNode.myRemoteRunSessionData;
		return !equals;
	}	
	
	public RemoteRunSessionData getRemoteRunData() {
		return myRemoteRunSessionData;
	}
	
	public void setRemoteRunSessionData(RemoteRunSessionData data) {
		myRemoteRunSessionData = data;
	}
	
	public String getURL() {
		return myURL;
	}
	
	/**
	 * Compares change status, build types, builds and personal change descriptors
	 * @param newChangeInfo
	 * @param oldChangeInfo
	 */
	private boolean equals(UserChangeInfo newChangeInfo, UserChangeInfo oldChangeInfo) {
		if (!newChangeInfo.getChangeStatus().equals(oldChangeInfo.getChangeStatus()))
			return false;
		
		Collection<BuildType> newTypes = newChangeInfo.getBuildTypes();
	    Collection<BuildType> oldTypes = oldChangeInfo.getBuildTypes();
	    if (!newTypes.equals(oldTypes))
	    	return false;
	    
	    Collection<Build> newBuilds = newChangeInfo.getAllInstances();
	    Collection<Build> oldBuilds = oldChangeInfo.getAllInstances();
	    if (!newBuilds.equals(oldBuilds))
	    	return false;
	    
	    //check builds
	    Collection<Status> newBuildStatuses = new ArrayList<Status>();
	    Collection<Status> oldBuildStatuses = new ArrayList<Status>();
	    // Statuses and descriptors are compared as lists built by iterating both collections, so
	    // the same items in a different order count as a change.
	    for (Build oldBuild : oldBuilds)
	    	oldBuildStatuses.add(oldBuild.getBuildStatus());
	    
	    for (Build newBuild : newBuilds)
	    	newBuildStatuses.add(newBuild.getBuildStatus());
	    
	    if (!newBuildStatuses.equals(oldBuildStatuses))
	    	return false;
	    
	    //check buildtypes
	    Collection<Status> newBuildTypeStatuses = new ArrayList<Status>();
	    Collection<Status> oldBuildTypeStatuses = new ArrayList<Status>();
	    for (BuildType oldType : oldTypes)
	    	oldBuildTypeStatuses.add(oldType.getStatus());
	    
	    for (BuildType newType : newTypes)
	    	newBuildTypeStatuses.add(newType.getStatus());
	    
	    if (!newBuildTypeStatuses.equals(oldBuildTypeStatuses))
	    	return false;
	    
	    //check build descriptions
	    Collection<StatusDescriptor> newBuildDescriptions = new ArrayList<StatusDescriptor>();
	    Collection<StatusDescriptor> oldBuildDescriptions = new ArrayList<StatusDescriptor>();
	    for (Build oldBuild : oldBuilds)
	    	oldBuildDescriptions.add(oldBuild.getStatusDescriptor());
	    
	    for (Build newBuild : newBuilds)
	    	newBuildDescriptions.add(newBuild.getStatusDescriptor());
	    
	    if (!newBuildDescriptions.equals(oldBuildDescriptions))
	    	return false;
	    
	    //check PersonalChangeDescriptor
	    PersonalChangeDescriptor oldDesc = oldChangeInfo.getPersonalChangeDescriptor();
	    PersonalChangeDescriptor newDesc = newChangeInfo.getPersonalChangeDescriptor();
	    
	    // With both descriptors present only their statuses matter; if either is null, the two
	    // count as equal only when both are null.
	    if (oldDesc != null && newDesc != null) {
	    	if (oldDesc.getStatus() != newDesc.getStatus())
	    		return false;
	    	
	    	return true;
	    }
	    
	    return oldDesc == newDesc;
	}

	/**
	 * Ordering is by ascending modification id: ids 5 and 9 give -1, and equal ids give 0.
	 */
	public int compareTo(ProjectTreeChangeNode other) {
		long thisId = getChangeInfo().getModification().getId();
		long otherId = other.getChangeInfo().getModification().getId();
		if (thisId < otherId)
			return -1;
		
		if (thisId > otherId)
			return 1;
		
		return 0;
	}
}
