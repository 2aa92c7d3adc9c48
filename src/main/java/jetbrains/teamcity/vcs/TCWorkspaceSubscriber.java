/*
 * Presents several Team subscribers as one. Queries about a single resource go to the first
 * wrapped subscriber that supervises it. Roots are merged, while refresh and out-of-sync
 * collection are split so each subscriber handles only the resources it supervises. The
 * constructor registers this object as a listener on every wrapped subscriber and re-fires their
 * change events to its own listeners; dispose removes those registrations. The wrapped collection
 * is kept as given, so its iteration order decides which subscriber answers first.
 */
package jetbrains.teamcity.vcs;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.core.Debug;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("restriction")
public class TCWorkspaceSubscriber extends Subscriber implements ISubscriberChangeListener {

	/**
	 * Fixed answers that do not depend on content: any local resource is reported as different
	 * from its remote, and base and remote are always treated as equal.
	 */
	private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
		public boolean isThreeWay() {
			return true;
		}

		public boolean compare(IResource local, IResourceVariant remote) {
			return false;
		}

		public boolean compare(IResourceVariant base, IResourceVariant remote) {
			return true;
		}
	};

	private final Collection<Subscriber> mySubscribers;
	private boolean isDisposed;

	public TCWorkspaceSubscriber(Collection<Subscriber> subscribers) {
		mySubscribers = subscribers;
		for (Subscriber subscriber : mySubscribers) {
			subscriber.addListener(this);
		}
	}

	public void dispose() {
		try {
			// isDisposed is set even if removing a listener throws. TCWorkspaceRemoteRunProvider
			// checks it to decide when to build a new instance.
			for (Subscriber subscriber : mySubscribers)
				subscriber.removeListener(this);
		} finally {
			isDisposed = true;
		}
	}

	public String getName() {
		return "TeamCity Workspace Subscriber";
	}

	public IResourceVariantComparator getResourceComparator() {
		return myComparator;
	}

	public SyncInfo getSyncInfo(IResource resource) throws TeamException {
		for (Subscriber subscriber : mySubscribers) {
			if (subscriber.isSupervised(resource)) {
				return subscriber.getSyncInfo(resource);
			}
		}
		return null;
	}

	public boolean isSupervised(IResource resource) throws TeamException {

		// Derived, linked, team-private and Team-ignored resources are excluded before any wrapped
		// subscriber is asked, even one that would supervise them.
		if (resource.isDerived() || resource.isLinked() || resource.isTeamPrivateMember()) {
			return false;
		}

		boolean eclipseIgnore = Team.isIgnoredHint(resource);

		if (eclipseIgnore) {
			return false;
		}

		for (Subscriber subscriber : mySubscribers) {
			boolean supervised = subscriber.isSupervised(resource);
			if (supervised) {
				return true;
			}
		}

		return false;
	}

	public IResource[] members(IResource resource) throws TeamException {
		HashSet<IResource> members = new HashSet<IResource>();
		for (Subscriber subscriber : mySubscribers) {
			if (subscriber.isSupervised(resource)) {
				// Only the first supervising subscriber lists the members, and the set removes
				// duplicates in what it returns.
				members.addAll(Arrays.asList(subscriber.members(resource)));
				break;
			}
		}
		return members.toArray(new IResource[members.size()]);
	}

	public void refresh(IResource[] resources, final int depth, final IProgressMonitor monitor) throws TeamException {

		Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
				String.format("%s.refresh", getClass().getSimpleName()));

		// A null array means all roots of every wrapped subscriber.
		if (resources == null) {
			resources = roots();
		}

		final Map<Subscriber, IResource[]> map = createSubscribersMap(resources);

		for (final Map.Entry<Subscriber, IResource[]> entry : map.entrySet()) {
			// Each subscriber runs in SafeRunner, so a failure in one is handled there and the
			// others are still refreshed. Cancellation is only logged rather than reported as an
			// error.
			SafeRunner.run(new SafeRunnable() {
				@Override
				public void handleException(Throwable e) {
					if (e instanceof OperationCanceledException) {
						Debug.getInstance().log(
								"jetbrains.teamcity.core/debug/vcs",
								String.format("%s: refreshing canceled", entry.getKey().getName()));
						return;
					}
					super.handleException(e);
				}
				@Override
				public void run() throws Exception {
					entry.getKey().refresh(entry.getValue(), depth, monitor);
				}
			});
		}
		fullMarker.report(MessageFormat.format("Summary for {0} root(s)", resources.length));
	}

	public IResource[] roots() {
		HashSet<IResource> roots = new HashSet<IResource>();
		for (Subscriber subscriber : mySubscribers) {
			roots.addAll(Arrays.asList(subscriber.roots()));
		}
		return roots.toArray(new IResource[roots.size()]);
	}

	public void subscriberResourceChanged(ISubscriberChangeEvent[] deltas) {
		// Forwards changes from any wrapped subscriber to the listeners of this composite.
		fireTeamResourceChange(deltas);
	}

	public IDiff getDiff(IResource resource) throws CoreException {
		for (Subscriber subscriber : mySubscribers) {
			if (subscriber.isSupervised(resource)) {
				return subscriber.getDiff(resource);
			}
		}
		return null;
	}

	public void collectOutOfSync(IResource[] resources, final int depth, final SyncInfoSet set,
			final IProgressMonitor monitor) {

		if (resources == null) {
			resources = roots();
		}
		Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
				String.format("%s.collectOutOfSync()", this.getClass().getSimpleName()));

		// Results gather in a separate set and are added to the caller's set in one step.
		// beginInput and clear first drop the previous contents. endInput in finally always closes
		// the batch, even when building the map throws a TeamException, which is only logged.
		final SyncInfoSet innerSet = new SyncInfoSet();
		set.beginInput();
		set.clear();
		try {
			final Map<Subscriber, IResource[]> map = createSubscribersMap(resources);
			for (final Map.Entry<Subscriber, IResource[]> entry : map.entrySet()) {
				SafeRunner.run(new SafeRunnable() {
					@Override
					public void run() throws Exception {
						entry.getKey().collectOutOfSync(entry.getValue(), depth, innerSet, monitor);
						Thread.yield();
					}
				});
			}
			set.addAll(innerSet);
		} catch (TeamException e) {
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
		} finally {
			set.endInput(monitor);
		}
		fullMarker.report(String.format("Summary for %s root(s)", resources.length));
	}

	public boolean isDisposed() {
		return isDisposed;
	}

	@NotNull
	private Map<Subscriber, IResource[]> createSubscribersMap(@NotNull IResource[] resources) throws TeamException {

		// Callers replace a null array with roots() first; a null that reaches here throws
		// IllegalArgumentException.
		if (resources == null) {
			throw new IllegalArgumentException();
		}
		if (resources.length == 0) {
			return Collections.emptyMap();
		}
		Map<Subscriber, IResource[]> map = new HashMap<Subscriber, IResource[]>(mySubscribers.size());
		for (Subscriber subscriber : mySubscribers) {
			HashSet<IResource> collector = new HashSet<IResource>();
			for (IResource res : resources) {
				// Null entries and resources in closed projects are skipped.
				if (res != null && subscriber.isSupervised(res) && res.getProject().isAccessible()) {
					collector.add(res);
				}
			}
			if (!collector.isEmpty()) {
				map.put(subscriber, collector.toArray(new IResource[collector.size()]));
			}
		}
		return map;
	}

}
