/*
 * Builds the local changes tree in two stages. An inner tree provider lays out the model root, the
 * manager's non-empty active sets, and under each set its resources wrapped for that set; the
 * inherited provider then keeps a child only when its traversal holds a diff that the page shows.
 * The manager is found through the participant's capability in init, and a listener on it
 * refreshes the view after every set event until dispose. Sets that are not ITCChangeSet get one
 * holder each, kept in a weak map, so all wrappers of a set share that holder.
 */
package jetbrains.teamcity.vcs.ui.synchronize;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

import jetbrains.teamcity.vcs.ITCChangeSet;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.mapping.ISynchronizationContext;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.IChangeSetChangeListener;
import org.eclipse.team.internal.ui.synchronize.ChangeSetCapability;
import org.eclipse.team.internal.ui.synchronize.IChangeSetProvider;
import org.eclipse.team.ui.mapping.SynchronizationContentProvider;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;

/**
 * The content of the model jetbrains.teamcity.core.changeModel in the local changes view (navigator content
 * extension of the viewer jetbrains.teamcity.vcs.ui.workspaceSynchronization): the change sets of the
 * participant's change-set manager that hold visible changes; under each set its changed resources, as a tree of
 * projects and folders or, in the flat layout, as files. The resources are wrapped by {@link ChangesetResources}
 * so that each adapts to its set. Shows nothing on pages of participants without change sets.
 */
@SuppressWarnings("restriction")
public class TCChangeSetContentProvider extends SynchronizationContentProvider {

	/** An ITCChangeSet for the sets that are not one (the sets of provider managers). */
	private static class SetHolder implements ITCChangeSet {
		private final ActiveChangeSet mySet;
		/**
		 * Fixed when the holder is created, which is the first time the set's members are built,
		 * not when the set itself was made.
		 */
		private final Date myDate = new Date();

		SetHolder(ActiveChangeSet set) {
			mySet = set;
		}

		public Date getDate() {
			return myDate;
		}

		public ActiveChangeSet getChangeSet() {
			return mySet;
		}
	}

	/**
	 * Weak keys let a set and its holder be collected once nothing else refers to the set; access
	 * goes through the provider's lock in holderOf and setRemoved.
	 */
	private final Map<ActiveChangeSet, ITCChangeSet> myHolders = new WeakHashMap<ActiveChangeSet, ITCChangeSet>();
	/**
	 * Stays null when the participant offers no active change sets, in which case the view shows
	 * nothing.
	 */
	private ActiveChangeSetManager myManager;

	private final IChangeSetChangeListener mySetsListener = new IChangeSetChangeListener() {
		public void setAdded(ChangeSet set) {
			// Every set event rebuilds the whole tree rather than updating single nodes.
			refresh();
		}

		public void setRemoved(ChangeSet set) {
			synchronized (TCChangeSetContentProvider.this) {
				// Removing the holder means that if the same set is shown again later, it gets a
				// new holder with a new date.
				myHolders.remove(set);
			}
			refresh();
		}

		public void defaultSetChanged(ChangeSet previousDefault, ChangeSet set) {
			refresh();
		}

		public void nameChanged(ChangeSet set) {
			refresh();
		}

		public void resourcesChanged(ChangeSet set, IPath[] paths) {
			refresh();
		}
	};

	private final ITreeContentProvider myDelegate = new ITreeContentProvider() {
		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		public Object[] getChildren(Object parent) {
			// Viewers may pass tree paths, and the last segment of a path is the element.
			Object element = elementOf(parent);
			if (element instanceof ModelProvider)
				return getSets();
			if (element instanceof ActiveChangeSet)
				return getMembers((ActiveChangeSet) element, null);
			IResource resource = resourceOf(element);
			ActiveChangeSet set = setOf(element);
			// Projects and folders that adapt to a set list the set's members below them; files
			// and resources tied to no set have no children here.
			if (resource != null && set != null && resource.getType() != IResource.FILE)
				return getMembers(set, resource);
			return new Object[0];
		}

		public Object getParent(Object element) {
			if (element instanceof ChangeSet)
				return getModelProvider();
			IResource resource = resourceOf(element);
			ActiveChangeSet set = setOf(element);
			if (resource == null || set == null)
				return null;
			// In the flat layout files hang directly under their set, and in the tree layout a
			// project does. Any other resource gets its parent folder, wrapped with the same set's
			// holder as getMembers would wrap it.
			if (resource.getType() == IResource.PROJECT || isFlatLayout())
				return set;
			return ChangesetResources.create(resource.getParent(), holderOf(set));
		}

		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}
	};

	@Override
	public void init(ICommonContentExtensionSite site) {
		super.init(site);
		ISynchronizePageConfiguration configuration = getConfiguration();
		// Only a participant that provides a capability supporting active sets yields a manager;
		// any other leaves the manager null.
		if (configuration != null && configuration.getParticipant() instanceof IChangeSetProvider) {
			ChangeSetCapability capability = ((IChangeSetProvider) configuration.getParticipant()).getChangeSetCapability();
			if (capability != null && capability.supportsActiveChangeSets())
				myManager = capability.getActiveChangeSetManager();
		}
		if (myManager != null)
			myManager.addListener(mySetsListener);
	}

	@Override
	public void dispose() {
		if (myManager != null)
			myManager.removeListener(mySetsListener);
		super.dispose();
	}

	@Override
	protected ITreeContentProvider getDelegateContentProvider() {
		return myDelegate;
	}

	@Override
	protected String getModelProviderId() {
		return TCChangeSetModelProvider.ID;
	}

	@Override
	protected Object getModelRoot() {
		// The model provider is the root, and its children are the sets.
		return getModelProvider();
	}

	/** Files have no children; other elements have them when they show something. */
	@Override
	public boolean hasChildren(Object element) {
		// Files are answered without building children; any other element builds its filtered
		// children to decide.
		IResource resource = resourceOf(elementOf(element));
		if (resource != null && resource.getType() == IResource.FILE)
			return false;
		return getChildren(element).length > 0;
	}

	/** The children the delegate made from the sets are kept when they hold changes the page's mode shows. */
	@Override
	protected Object[] getChildrenInContext(ISynchronizationContext context, Object parent, Object[] children) {
		ArrayList<Object> out = new ArrayList<Object>();
		for (Object child : children) {
			// A child is kept only when its traversal has at least one diff that isVisible accepts
			// for the page; elements with no traversal are dropped.
			ResourceTraversal[] traversals = getTraversals(context, child);
			if (traversals != null && hasVisibleDiffs(context, traversals))
				out.add(child);
		}
		return out.toArray();
	}

	private boolean hasVisibleDiffs(ISynchronizationContext context, ResourceTraversal[] traversals) {
		// Stops at the first visible diff.
		for (IDiff diff : context.getDiffTree().getDiffs(traversals)) {
			if (isVisible(diff))
				return true;
		}
		return false;
	}

	@Override
	protected ResourceTraversal[] getTraversals(ISynchronizationContext context, Object object) {
		Object element = elementOf(object);
		if (element instanceof ModelProvider)
			return context.getScope().getTraversals();
		if (element instanceof ChangeSet) {
			IResource[] resources = ((ChangeSet) element).getResources();
			// A set covers exactly its own resources at depth zero, not their descendants.
			return new ResourceTraversal[] { new ResourceTraversal(resources, IResource.DEPTH_ZERO, IResource.NONE) };
		}
		IResource resource = resourceOf(element);
		ActiveChangeSet set = setOf(element);
		// An element that adapts to no resource gets no traversal, so getChildrenInContext drops
		// it.
		if (resource == null)
			return null;
		// A resource tied to no set covers its whole subtree.
		if (set == null)
			return new ResourceTraversal[] { new ResourceTraversal(new IResource[] { resource },
					IResource.DEPTH_INFINITE, IResource.NONE) };
		// only the changes of the set below the resource
		ArrayList<IResource> below = new ArrayList<IResource>();
		// isPrefixOf compares whole segments and also matches the resource itself, so /p/src
		// covers /p/src and /p/src/A.java but not /p/srcx/B.java.
		for (IResource member : set.getResources()) {
			if (resource.getFullPath().isPrefixOf(member.getFullPath()))
				below.add(member);
		}
		return new ResourceTraversal[] { new ResourceTraversal(below.toArray(new IResource[below.size()]),
				IResource.DEPTH_ZERO, IResource.NONE) };
	}

	private Object[] getSets() {
		if (myManager == null)
			return new Object[0];
		ArrayList<Object> out = new ArrayList<Object>();
		for (ChangeSet set : myManager.getSets()) {
			// Only non-empty active sets become nodes.
			if (set instanceof ActiveChangeSet && !set.isEmpty())
				out.add(set);
		}
		return out.toArray();
	}

	/**
	 * The children of the set's resources below the container (the projects when the container is null), or all
	 * the set's files in the flat layout.
	 */
	private Object[] getMembers(ActiveChangeSet set, IResource container) {
		ITCChangeSet holder = holderOf(set);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Several changed resources under one folder add that folder once, in the order it was
		// first seen.
		LinkedHashSet<IResource> members = new LinkedHashSet<IResource>();
		for (IResource resource : set.getResources()) {
			// The flat layout applies only at set level: the set lists its files directly, and
			// changed folders are left out.
			if (container == null && isFlatLayout()) {
				if (resource.getType() == IResource.FILE)
					members.add(resource);
				continue;
			}
			// With no container, the workspace root is the parent, so the first-level children are
			// projects.
			IPath parentPath = container != null ? container.getFullPath() : root.getFullPath();
			IPath path = resource.getFullPath();
			// Skips resources outside the container and the container itself.
			if (!parentPath.isPrefixOf(path) || path.segmentCount() <= parentPath.segmentCount())
				continue;
			// Example: for container /p, the resource /p/src/A.java gives childPath /p/src (2
			// segments, not 3), so folder /p/src is added, while /p/A.java gives 2 of 2 segments
			// and is added itself; with no container, /p/src/A.java gives /p, which is project p.
			IPath childPath = path.uptoSegment(parentPath.segmentCount() + 1);
			if (childPath.segmentCount() == path.segmentCount())
				members.add(resource);
			else if (childPath.segmentCount() == 1)
				members.add(root.getProject(childPath.segment(0)));
			else
				members.add(root.getFolder(childPath));
		}
		ArrayList<Object> out = new ArrayList<Object>();
		for (IResource member : members) {
			// Members are wrapped so they adapt to the set; when no wrapper is made, the bare
			// resource is shown instead.
			IResource wrapped = ChangesetResources.create(member, holder);
			out.add(wrapped != null ? wrapped : member);
		}
		return out.toArray();
	}

	/**
	 * A set that already is an ITCChangeSet serves as its own holder; any other set gets one
	 * holder, which later calls reuse.
	 */
	private synchronized ITCChangeSet holderOf(ActiveChangeSet set) {
		if (set instanceof ITCChangeSet)
			return (ITCChangeSet) set;
		ITCChangeSet holder = myHolders.get(set);
		if (holder == null)
			myHolders.put(set, holder = new SetHolder(set));
		return holder;
	}

	private static Object elementOf(Object elementOrPath) {
		return elementOrPath instanceof TreePath ? ((TreePath) elementOrPath).getLastSegment() : elementOrPath;
	}

	private static IResource resourceOf(Object element) {
		if (element instanceof IResource)
			return (IResource) element;
		// Wrapped resources and other adaptable elements answer through getAdapter, giving null
		// when they adapt to no resource.
		return element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IResource.class) : null;
	}

	private static ActiveChangeSet setOf(Object element) {
		// Only adaptable elements can name their set, so a plain resource gets none and is treated
		// as tied to no set.
		return element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(ActiveChangeSet.class) : null;
	}
}
