/*
 * Combines several remote-run providers into one workspace-wide view. It merges their subscribers
 * into a TCWorkspaceSubscriber and their change set managers under one default change set; both
 * are built lazily and rebuilt after disposal. Work on resources (URI lookup, revert, prepare and
 * delayed commit) goes only to subscribers that also implement ITCCommitter and supervise the
 * resource. Lifetime is reference counted: callers pair addRef with release, and the release that
 * drops the count below one disposes the managers, the subscriber and every provider.
 */
package jetbrains.teamcity.vcs;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.MutableRemoteRunSessionData;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("restriction")
public class TCWorkspaceRemoteRunProvider {

	/**
	 * Both this and mySubscriber are created on demand by their getters and set back to null by
	 * dispose.
	 */
	private TCWorkspaceChangeSetManager myManager;
	private TCWorkspaceSubscriber mySubscriber;
	private boolean isDisposed;
	/**
	 * Counts addRef calls not yet matched by release. It starts at zero, so a release with no
	 * earlier addRef already disposes.
	 */
	private int myRefCounter;
	private final ArrayList<IRemoteRunProvider> myProviders;

	public TCWorkspaceRemoteRunProvider(@NotNull Collection<IRemoteRunProvider> providers) {
		super();
		// The collection is cast, not copied. It must be an ArrayList, and the list stays shared
		// with the caller.
		myProviders = (ArrayList<IRemoteRunProvider>) providers;
		Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
				String.format("%s: new instance created", getClass().getSimpleName()));
	}

	@NotNull
	public synchronized ActiveChangeSetManager getChangeSetManager() {
		// Rebuilt when absent or disposed. Each provider adds its own manager built around the
		// shared default set. If a provider returns null, a TCDefaultChangeSetManager over that
		// provider's subscriber is used instead. A provider that throws is logged and left out, so
		// the result may cover fewer providers.
		if (myManager == null || myManager.isDisposed()) {
			myManager = new TCWorkspaceChangeSetManager(getSubscriber());
			TCWorkspaceChangeSetManager.DefaultChangeSet defaultSet = myManager.getDefaultSet();
			for (IRemoteRunProvider provider : myProviders) {
				try {
					ActiveChangeSetManager manager = provider.createChangeSetManager(defaultSet);
					if (manager == null) {
						manager = new TCDefaultChangeSetManager(provider.getSubscriber(), defaultSet);
					}
					myManager.addManager(manager);
				} catch (Throwable t) {
					Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
							String.format("Could not get ChangeSetManager from %s", provider.getClass().getSimpleName()));
				}
			}
		}
		return myManager;
	}

	/**
	 * Called under the lock held by release. The finally block clears both fields and marks the
	 * instance disposed even when one of the dispose calls throws; in that case the providers
	 * after it are not disposed.
	 */
	private void dispose() {
		try {
			if (myManager != null)
				myManager.dispose();
			if (mySubscriber != null)
				mySubscriber.dispose();

			for (IRemoteRunProvider provider : myProviders)
				provider.dispose();

		} finally {
			myManager = null;
			mySubscriber = null;
			isDisposed = true;
		}
		Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
				String.format("%s: instance disposed", getClass().getSimpleName()));
	}

	@NotNull
	public synchronized TCWorkspaceSubscriber getSubscriber() {
		// Recreated when missing or disposed. The new subscriber registers itself as a listener on
		// every provider subscriber it is given.
		if (mySubscriber == null || mySubscriber.isDisposed())
			mySubscriber = new TCWorkspaceSubscriber(getSubscribers());
		return mySubscriber;
	}

	public boolean isDisposed() {
		return isDisposed;
	}

	public synchronized void release() {
		myRefCounter--;
		// Disposes only once: after isDisposed is set, further releases only lower the counter.
		if (myRefCounter < 1) {
			if (!isDisposed()) {
				dispose();
			}
		}
	}

	public synchronized void addRef() {
		myRefCounter++;
	}

	@NotNull
	public Collection<Subscriber> getSubscribers() {
		// A set, so a subscriber returned by several providers appears once, and a provider that
		// throws is logged and skipped. HashSet order is unspecified, so callers that take the
		// first matching subscriber do not follow provider order.
		HashSet<Subscriber> out = new HashSet<Subscriber>();
		for (IRemoteRunProvider provider : myProviders) {
			try {
				out.add(provider.getSubscriber());			
			} catch (Throwable t) {
				Debug.getInstance().log(
						"jetbrains.teamcity.core/debug/vcs",
						String.format("Could not get Subscriber from %s", provider.getClass()
								.getSimpleName()));
			}
		}
		return out;
	}
	
	@Nullable
	String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor monitor) {
		// Returns the URI from the first committing subscriber that supervises the resource. An
		// exception from one subscriber is logged and the search goes on; null means no subscriber
		// answered.
		for (Subscriber sub : getSubscribers()) {
			try {
				if ((sub instanceof ITCCommitter) && sub.isSupervised(local)) { 
					return ((ITCCommitter) sub).getResourceURI(local, monitor);
				}
			} catch (Exception e) {
				Activator.getDefault().getLog().log(Util.createStatus(e));
			}
		}
		return null;
	}
	
	void revert(@NotNull Collection<? extends IResource> resources, IProgressMonitor monitor) throws TeamException {
		// sort input resources to the commiters, and revert them
		HashMap<ITCCommitter, Collection<IResource>> map = new HashMap<ITCCommitter, Collection<IResource>>();
		// Each resource goes to exactly one committer, the first supervising one found. Resources
		// that no committer supervises are dropped silently. Grouping lets each committer revert
		// its whole batch in one call.
		for (IResource iresource : resources) {
			for (Subscriber sub : getSubscribers()) {
				if (sub.isSupervised(iresource) && (sub instanceof ITCCommitter)) {
					Collection<IResource> supervised = map.get(sub);
					if (supervised == null) {
						supervised = new HashSet<IResource>();
						map.put((ITCCommitter) sub, supervised);
					}
					supervised.add(iresource);
					// no more iteration needed
					break;
				}
			}
		}
		for (Map.Entry<ITCCommitter, Collection<IResource>> entry : map.entrySet()) {
			entry.getKey().revert(entry.getValue(), monitor);
		}
	}

	public ITCRemoterunContext prepare(ITCRemoterunContext remoteRunContext, SyncInfoTree syncTree,
			IProgressMonitor monitor) throws TeamException {
		// Every committing subscriber gets the same context and sync tree. The first TeamException
		// is logged and rethrown, so later committers are not prepared.
		for (Subscriber sub : getSubscribers()) {
			if (sub instanceof ITCCommitter) {
				try {
					((ITCCommitter) sub).prepare(remoteRunContext, syncTree, monitor);
				} catch (TeamException e) {
					Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
					throw e;
				}
			}
		}
		return remoteRunContext;
	}

	public void doCommit(@NotNull ITCRemoterunContext remoteRunContext, @NotNull IProgressMonitor monitor)
			throws TeamException, ITCCommitter.ValidationException {
		// The session stored in the personal snapshot under the same id supplies the comment when
		// it exists. Otherwise the helper falls back to the comment in the context's session data.
		jetbrains.buildServer.delayedCommit.RemoteRunSessionData session = Activator.getDefault().getSnapshot().getPersonalSnapshot().findSessionByChangeId(remoteRunContext.getSessionData().getId());
		DelayedCommitDataHelper helper = new DelayedCommitDataHelper(remoteRunContext.getSessionData(), session != null ? session.getComment() : null);
		// Each committer commits only the paths the helper assigned to it.
		for (ITCCommitter commiter : helper.commiters())
			commiter.doDelayedCommit(helper.getRemoteRunSessionData(commiter), monitor);
	}

	/**
	 * Splits one session's paths among committers. Each committer gets a
	 * MutableRemoteRunSessionData with the same id, comment and file but only its own paths and
	 * versions. The constructor throws ValidationException unless every path is assigned.
	 */
	private class DelayedCommitDataHelper {
		private final HashMap<ITCCommitter, IRemoteRunSessionData> myData;

		public DelayedCommitDataHelper(@NotNull IRemoteRunSessionData data, String comment) throws TeamException,
				ITCCommitter.ValidationException {
			myData = new HashMap<ITCCommitter, IRemoteRunSessionData>();
			Assert.isNotNull(data);
			paths: for (String path : data.getPaths()) {
				URI locationUri = URIUtil.toURI(Path.fromOSString(path));
				IResource[] resources;
				// The recorded type picks the lookup: files for FILE, containers otherwise. One
				// location can map to several workspace resources, for example when projects nest.
				int resourceType = data.getType(path);
				if (IResource.FILE == resourceType) {
					resources = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(locationUri);
				} else {
					resources = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(locationUri);
				}
				if (resources.length > 0) {
					for (IResource resource : resources) {
						// The first resource with a supervising committer wins, and 'continue
						// paths' skips the rest. For example, path p with resources r1
						// (unsupervised) and r2 (supervised by C) adds p to C's data with r2.
						for (Subscriber subscriber : getSubscribers()) {
							if ((subscriber instanceof ITCCommitter)
									&& subscriber.isSupervised(resource)) {
								MutableRemoteRunSessionData commiterData = (MutableRemoteRunSessionData) myData
										.get(subscriber);
								if (commiterData == null) {
									commiterData = new MutableRemoteRunSessionData(data.getId(),
											comment == null ? data.getComment() : comment, data.getFile());
									myData.put((ITCCommitter) subscriber, commiterData);
								}
								commiterData.addPath(path, data.getVersion(path), resource);
								// path accepted, go on with the next one
								continue paths;
							}
						}
					}
				} else {
					throw new ITCCommitter.ValidationException(Util.createStatus(IStatus.ERROR, String.format(
							"Could not find resource for \"%s\" in the workspace. Cannot continue Delayed Commit", path)));
				}
				// Reached only when resources were found but no committer supervises any of them.
				throw new ITCCommitter.ValidationException(Util.createStatus(IStatus.ERROR, String.format(
						"No one commiter accepted the \"%s\". Cannot continue Delayed Commit", path)));
			}
		}

		public Set<ITCCommitter> commiters() {
			return myData.keySet();
		}

		public IRemoteRunSessionData getRemoteRunSessionData(ITCCommitter commiter) {
			return myData.get(commiter);
		}
	}

	public Collection<String> getActiveTeamcityResources(IProgressMonitor monitor) throws TeamException {
		Collection<String> allTeamCityResources = new ArrayList<String>();
		// Uses each open project's .project file as a probe for the project's remote URI. Closed
		// projects, and projects that no committer supervises, add nothing.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isAccessible()) {
				IFile prjFile = project.getFile(".project"); //$NON-NLS-1$
				String uri = getResourceURI(prjFile, monitor);
				if (uri != null) {
					allTeamCityResources.add(uri);
					Debug.getInstance().log(
							"jetbrains.teamcity.core/debug/teamcity",
							String.format("%s: RemoteResource '%s' collected for '%s'",
									TCWorkspaceRemoteRunProvider.class.getSimpleName(), uri, project));
				} else {
					Debug.getInstance().log(
							"jetbrains.teamcity.core/debug/teamcity",
							String.format("%s: could not get RemoteResource for '%s'",
									TCWorkspaceRemoteRunProvider.class.getSimpleName(), project));
				}
			}
		}
		return allTeamCityResources;
	}

}
