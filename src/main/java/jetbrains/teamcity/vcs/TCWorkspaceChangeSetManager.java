package jetbrains.teamcity.vcs;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.teamcity.core.Debug;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.IChangeSetChangeListener;
import org.jetbrains.annotations.NotNull;

/**
 * The change sets of the whole workspace: the default set, which gathers the outgoing changes no provider puts
 * elsewhere, plus the sets of the managers of the remote-run providers ({@link #addManager}).
 */
@SuppressWarnings("restriction")
public class TCWorkspaceChangeSetManager extends ActiveChangeSetManager {

	/** The set of the changes that are in no other set. */
	public static class DefaultChangeSet extends ActiveChangeSet implements ITCChangeSet {
		public static final String NAME = "<Default>"; //$NON-NLS-1$

		/**
		 * The time the default set was created; it does not change.
		 */
		private final Date myDate = new Date();

		DefaultChangeSet(@NotNull TCWorkspaceChangeSetManager manager) {
			super(manager, NAME);
		}

		public Date getDate() {
			return myDate;
		}

		public ActiveChangeSet getChangeSet() {
			return this;
		}
	}

	private final TCWorkspaceSubscriber mySubscriber;
	private final DefaultChangeSet myDefaultSet;
	/**
	 * Iteration works on a snapshot, so addManager may run while the sets are being collected or
	 * disposed.
	 */
	private final List<ActiveChangeSetManager> myManagers = new CopyOnWriteArrayList<ActiveChangeSetManager>();
	private volatile boolean isDisposed;

	/** Shows the sets of the provider managers as sets of this manager. */
	private final IChangeSetChangeListener mySetsListener = new IChangeSetChangeListener() {
		// Only active sets are mirrored. A removal is passed on whatever its type, and remove
		// never drops the default set.
		public void setAdded(ChangeSet set) {
			if (set instanceof ActiveChangeSet)
				add(set);
		}

		public void setRemoved(ChangeSet set) {
			remove(set);
		}

		// The provider managers' own default sets are ignored; this manager keeps its own.
		public void defaultSetChanged(ChangeSet previousDefault, ChangeSet set) {
		}

		public void nameChanged(ChangeSet set) {
			fireNameChangedEvent(set);
		}

		public void resourcesChanged(ChangeSet set, IPath[] paths) {
		}
	};

	public TCWorkspaceChangeSetManager(@NotNull TCWorkspaceSubscriber subscriber) {
		mySubscriber = subscriber;
		myDefaultSet = new DefaultChangeSet(this);
	}

	@Override
	public DefaultChangeSet getDefaultSet() {
		return myDefaultSet;
	}

	/** Adds the change sets of a provider's manager; this manager disposes it. */
	public void addManager(@NotNull ActiveChangeSetManager manager) {
		myManagers.add(manager);
		// The listener is attached before the existing sets are copied, so a set added meanwhile
		// is not missed. Before initialization, initializeSets copies the sets instead.
		manager.addListener(mySetsListener);
		if (isInitialized())
			addSetsOf(manager);
	}

	private void addSetsOf(ActiveChangeSetManager manager) {
		for (ChangeSet set : manager.getSets()) {
			if (set instanceof ActiveChangeSet)
				add(set);
		}
	}

	@Override
	protected void initializeSets() {
		makeDefault(myDefaultSet);
		for (ActiveChangeSetManager manager : myManagers)
			addSetsOf(manager);
	}

	/**
	 * (Re)collects the outgoing changes of the providers into the sets, with progress, before the local changes
	 * view shows them.
	 */
	public void internalInitializeSets(@NotNull IProgressMonitor monitor) {
		// One tick per provider manager plus one; done() fills whatever is left.
		SubMonitor progress = SubMonitor.convert(monitor, myManagers.size() + 1);
		// getSets runs initializeSets on first use, so the sets exist before the providers
		// collect.
		getSets();
		for (ActiveChangeSetManager manager : myManagers) {
			if (manager instanceof TCDefaultChangeSetManager)
				((TCDefaultChangeSetManager) manager).collect(progress.split(1));
			else
				progress.worked(1);
		}
		progress.done();
	}

	/** The default set stays when it becomes empty (as the super class would drop it): later changes go to it. */
	@Override
	public void remove(ChangeSet set) {
		if (set != myDefaultSet)
			super.remove(set);
	}

	@Override
	public IDiff getDiff(IResource resource) throws CoreException {
		return mySubscriber.getDiff(resource);
	}

	@Override
	protected String getName() {
		return "TeamCity Workspace Change Sets"; //$NON-NLS-1$
	}

	public boolean isDisposed() {
		return isDisposed;
	}

	@Override
	public void dispose() {
		try {
			// Each manager stops reporting to this one before it is disposed, so sets it drops
			// while disposing do not come back through mySetsListener. A failing manager is
			// logged, and the others are still disposed.
			for (ActiveChangeSetManager manager : myManagers) {
				manager.removeListener(mySetsListener);
				try {
					manager.dispose();
				} catch (RuntimeException e) {
					Debug.getInstance().log(Debug.DEBUG_VCS, e);
				}
			}
			myManagers.clear();
			super.dispose();
		} finally {
			// Marked disposed even when disposing fails.
			isDisposed = true;
		}
	}
}
