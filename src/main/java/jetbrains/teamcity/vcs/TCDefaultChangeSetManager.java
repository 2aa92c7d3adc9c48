/*
 * Keeps a default change set in step with the outgoing changes of one subscriber. collect runs
 * when the sets are initialized and when the workspace manager recollects, and does a full pass.
 * It gathers the subscriber's out-of-sync resources, adds those whose diff counts as modified, and
 * removes set members this subscriber supervises that are no longer changed. Between passes,
 * subscriberResourceChanged applies the subscriber's change events one batch at a time. The
 * manager listens from construction until dispose, which unregisters it.
 */
package jetbrains.teamcity.vcs;

import java.util.ArrayList;
import java.util.HashSet;

import jetbrains.teamcity.core.Debug;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;

/**
 * The manager of a provider that has no change sets of its own: it keeps all the outgoing changes of the
 * provider's subscriber in the workspace's default set, following the subscriber's change events.
 */
@SuppressWarnings("restriction")
public class TCDefaultChangeSetManager extends ActiveChangeSetManager implements ISubscriberChangeListener {

	/**
	 * The subscriber whose changes are followed; its getDiff and getName also serve as this
	 * manager's.
	 */
	private final Subscriber mySubscriber;
	/**
	 * The set is passed in rather than created here, so collect drops only resources this
	 * subscriber supervises.
	 */
	private final TCWorkspaceChangeSetManager.DefaultChangeSet myDefaultSet;

	public TCDefaultChangeSetManager(@NotNull Subscriber subscriber,
			@NotNull TCWorkspaceChangeSetManager.DefaultChangeSet defaultSet) {
		mySubscriber = subscriber;
		myDefaultSet = defaultSet;
		// Registering in the constructor means events arrive even before initializeSets has run.
		subscriber.addListener(this);
	}

	@Override
	protected void initializeSets() {
		collect(new NullProgressMonitor());
	}

	/** Puts the subscriber's current outgoing changes into the default set, and drops those that are gone. */
	void collect(@NotNull IProgressMonitor monitor) {
		// Collects the out-of-sync resources under all the subscriber's roots, at infinite depth,
		// into a fresh set using the given monitor.
		SyncInfoSet infos = new SyncInfoSet();
		mySubscriber.collectOutOfSync(mySubscriber.roots(), IResource.DEPTH_INFINITE, infos, monitor);
		HashSet<IResource> changed = new HashSet<IResource>();
		ArrayList<IDiff> diffs = new ArrayList<IDiff>();
		for (SyncInfo info : infos.getSyncInfos()) {
			IDiff diff = diffOf(info.getLocal());
			// Only resources whose diff counts as modified go in; changed records them so the next
			// loop can tell what is gone.
			if (isModified(diff)) {
				diffs.add(diff);
				changed.add(info.getLocal());
			}
		}
		ArrayList<IResource> gone = new ArrayList<IResource>();
		for (IResource resource : myDefaultSet.getResources()) {
			// Set members outside this subscriber's supervision are left alone. So is a member
			// whose supervision check fails, since isSupervised then answers false.
			if (!changed.contains(resource) && isSupervised(resource))
				gone.add(resource);
		}
		// The two lists never overlap, because gone excludes every changed resource.
		myDefaultSet.remove(gone.toArray(new IResource[gone.size()]));
		myDefaultSet.add(diffs.toArray(new IDiff[diffs.size()]));
	}

	/**
	 * One event can carry both flags: a root removal drops everything below the resource, then a
	 * sync change re-judges the resource itself. A resource still modified is added again and one
	 * that is not is removed. Removals and additions are gathered and applied in at most one call
	 * each.
	 */
	public void subscriberResourceChanged(ISubscriberChangeEvent[] deltas) {
		ArrayList<IDiff> added = new ArrayList<IDiff>();
		ArrayList<IResource> removed = new ArrayList<IResource>();
		for (ISubscriberChangeEvent delta : deltas) {
			IResource resource = delta.getResource();
			if ((delta.getFlags() & ISubscriberChangeEvent.ROOT_REMOVED) != 0) {
				myDefaultSet.rootRemoved(resource, IResource.DEPTH_INFINITE);
			}
			if ((delta.getFlags() & ISubscriberChangeEvent.SYNC_CHANGED) != 0) {
				IDiff diff = diffOf(resource);
				if (isModified(diff))
					added.add(diff);
				else
					removed.add(resource);
			}
		}
		if (!removed.isEmpty())
			myDefaultSet.remove(removed.toArray(new IResource[removed.size()]));
		if (!added.isEmpty())
			myDefaultSet.add(added.toArray(new IDiff[added.size()]));
	}

	/**
	 * A failed supervision check is treated as unsupervised.
	 */
	private boolean isSupervised(IResource resource) {
		try {
			return mySubscriber.isSupervised(resource);
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * A failing diff read is logged to the VCS debug channel and yields null instead of aborting
	 * the whole pass or event batch.
	 */
	private IDiff diffOf(IResource resource) {
		try {
			return getDiff(resource);
		} catch (CoreException e) {
			Debug.getInstance().log(Debug.DEBUG_VCS, e);
			return null;
		}
	}

	@Override
	public IDiff getDiff(IResource resource) throws CoreException {
		return mySubscriber.getDiff(resource);
	}

	@Override
	protected String getName() {
		return mySubscriber.getName();
	}

	/**
	 * Unregisters from the subscriber before the superclass tears down.
	 */
	@Override
	public void dispose() {
		mySubscriber.removeListener(this);
		super.dispose();
	}
}
