/*
 * Keeps, per workspace project, the path-to-kind map the status commands last produced, and turns
 * it into SyncInfo objects, resource handles and subscriber change events. stateOf creates a
 * project's entry lazily. rescan replaces it on refresh, or after the resource listener sees file
 * edits, and every access to the cache locks the map. getSyncInfo, members and collectOutOfSync
 * read only cached results, while refresh and doDelayedCommit run commands. A commit groups the
 * session paths by project, rescans and validates every project before committing any, then
 * rescans and refreshes each project to check that nothing was left.
 */
package jetbrains.teamcity.vcs.generic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.vcs.ICredential;
import jetbrains.teamcity.vcs.ICredentialProvider;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.core.ITeamStatus;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.TeamStatus;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outgoing changes of the projects whose folders are working copies the configured commands work in (the
 * preferences jetbrains.teamcity.vcs.generic.*). A project is served when the "modified" command succeeds in its
 * folder without complaint. The commands run when a project is first asked about, on each refresh and, in a job,
 * after files of a scanned project change in the workspace.
 * The credentials it offers are those the Subversion client stores (see {@link SvnCredentials}).
 */
public class GenericSubscriber extends Subscriber implements ITCCommitter, ICredentialProvider {

	/**
	 * Each command's text is read from the preference named by this prefix followed by the
	 * command's key.
	 */
	private static final String PREFERENCE_PREFIX = "jetbrains.teamcity.vcs.generic."; //$NON-NLS-1$
	/**
	 * commands() reads one preference per entry here, so a key not listed never reaches the
	 * working copy's command map.
	 */
	private static final String[] COMMANDS = { GenericWorkingCopy.MODIFIED, GenericWorkingCopy.NEW,
			GenericWorkingCopy.DELETED, GenericWorkingCopy.CONFLICT, GenericWorkingCopy.ADD, GenericWorkingCopy.COMMIT,
			GenericWorkingCopy.FETCH_CONTENT, GenericWorkingCopy.INFO };

	/** What the last scan of a project found. */
	private static class ProjectState {
		/**
		 * Kept so that sync infos, URL lookups and commits reuse the same folder and command map
		 * as the scan.
		 */
		final GenericWorkingCopy workingCopy;
		/** null when the project is not served */
		final GenericWorkingCopy.Status status;
		/** the repository URL of the project folder, asked once */
		String url;

		ProjectState(GenericWorkingCopy workingCopy, GenericWorkingCopy.Status status) {
			this.workingCopy = workingCopy;
			this.status = status;
		}
	}

	/**
	 * The sync kind never depends on these answers, because GenericSyncInfo.calculateKind returns
	 * the kind fixed from the status commands.
	 */
	private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
		public boolean isThreeWay() {
			return true;
		}

		public boolean compare(IResource local, IResourceVariant remote) {
			return false;
		}

		public boolean compare(IResourceVariant base, IResourceVariant remote) {
			return false;
		}
	};

	/**
	 * A key mapped to a state with null status is a project known not to be served, and it is not
	 * scanned again until rescan. A key mapped to null is scanned again by the next stateOf.
	 * Guarded by locking the map itself.
	 */
	private final Map<IProject, ProjectState> myProjects = new HashMap<IProject, ProjectState>();

	/** Scans the projects again whose files (not only their markers) changed. */
	private final IResourceChangeListener myResourceListener = new IResourceChangeListener() {
		public void resourceChanged(IResourceChangeEvent event) {
			final ArrayList<IResource> projects = new ArrayList<IResource>();
			// Only the workspace delta's direct children, the projects, are examined; a project
			// with no cache entry is skipped, so this listener never triggers a first scan.
			for (IResourceDelta delta : event.getDelta().getAffectedChildren()) {
				synchronized (myProjects) {
					if (!myProjects.containsKey(delta.getResource()))
						continue;
				}
				// An array so the anonymous visitor can set the flag; once it is true it stays
				// true.
				final boolean[] changed = { false };
				try {
					delta.accept(new IResourceDeltaVisitor() {
						public boolean visit(IResourceDelta child) {
							if (isExcluded(child.getResource()))
								return false;
							// A file delta whose flags are exactly MARKERS does not count; CONTENT
							// alone, or CONTENT together with MARKERS, does.
							changed[0] |= child.getResource().getType() == IResource.FILE
									&& child.getFlags() != IResourceDelta.MARKERS;
							// Once a change is found, every later visit returns false and stops
							// descending, since one file is enough to rescan the whole project;
							// excluded subtrees are pruned the same way.
							return !changed[0];
						}
					});
				} catch (CoreException e) {
					// On failure the project is scheduled only if a change had already been
					// flagged.
					Debug.getInstance().log(Debug.DEBUG_VCS, e);
				}
				if (changed[0])
					projects.add(delta.getResource());
			}
			if (projects.isEmpty())
				return;
			// refresh runs the external commands, so it runs in a background job and not inside
			// the change notification.
			Job job = new Job(getName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						refresh(projects.toArray(new IResource[projects.size()]), IResource.DEPTH_INFINITE, monitor);
						return Status.OK_STATUS;
					} catch (TeamException e) {
						return e.getStatus();
					}
				}
			};
			// System jobs are not shown to the user as separate progress entries.
			job.setSystem(true);
			job.schedule();
		}
	};

	public GenericSubscriber() {
		// Only POST_CHANGE events are followed; dispose removes the listener again.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(myResourceListener, IResourceChangeEvent.POST_CHANGE);
	}

	public String getName() {
		return "Generic command-line VCS"; //$NON-NLS-1$
	}

	public IResourceVariantComparator getResourceComparator() {
		return myComparator;
	}

	public boolean isSupervised(IResource resource) throws TeamException {
		// stateOf may run the project's first scan, so asking this can start external commands.
		return resource.getType() != IResource.ROOT && stateOf(resource.getProject()) != null && !isExcluded(resource);
	}

	private static boolean isExcluded(IResource resource) {
		// Resources are excluded when they or any ancestor are derived, team-private or linked, or
		// when Team reports them as ignored.
		return resource.isDerived(IResource.CHECK_ANCESTORS) || resource.isTeamPrivateMember(IResource.CHECK_ANCESTORS)
				|| resource.isLinked(IResource.CHECK_ANCESTORS) || Team.isIgnoredHint(resource);
	}

	public IResource[] roots() {
		ArrayList<IResource> roots = new ArrayList<IResource>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (stateOf(project) != null)
				roots.add(project);
		}
		return roots.toArray(new IResource[roots.size()]);
	}

	public SyncInfo getSyncInfo(IResource resource) throws TeamException {
		if (resource.getType() == IResource.ROOT || isExcluded(resource))
			return null;
		ProjectState state = stateOf(resource.getProject());
		if (state == null)
			return null;
		String path = resource.getProjectRelativePath().toString();
		// Only paths in the last scan's change map get a SyncInfo; an unchanged supervised path
		// gives null.
		GenericWorkingCopy.Kind kind = state.status.changes.get(path);
		return kind != null ? createSyncInfo(resource, state, path, kind) : null;
	}

	private SyncInfo createSyncInfo(IResource resource, ProjectState state, String path, GenericWorkingCopy.Kind kind)
			throws TeamException {
		// New paths have no base; every other kind gets a variant, which is a container unless the
		// resource is a file.
		GenericResourceVariant base = kind == GenericWorkingCopy.Kind.NEW ? null : new GenericResourceVariant(
				state.workingCopy, path, resource.getType() != IResource.FILE);
		int syncKind;
		// The default covers MODIFIED and any other kind as an outgoing change; a conflict is
		// reported as CONFLICTING, not OUTGOING.
		switch (kind) {
		case NEW:
			syncKind = SyncInfo.OUTGOING | SyncInfo.ADDITION;
			break;
		case DELETED:
			syncKind = SyncInfo.OUTGOING | SyncInfo.DELETION;
			break;
		case CONFLICT:
			syncKind = SyncInfo.CONFLICTING | SyncInfo.CHANGE;
			break;
		default:
			syncKind = SyncInfo.OUTGOING | SyncInfo.CHANGE;
		}
		// The info command runs only when no URL is cached; when the URL is unknown, the remote id
		// is null.
		String url = urlOf(state, new NullProgressMonitor());
		SyncInfo info = new GenericSyncInfo(resource, base, myComparator, syncKind, state.workingCopy, path,
				url != null ? url + "/" + path : null); //$NON-NLS-1$
		// init must run before the info is used; it stores the kind that calculateKind returns.
		info.init();
		return info;
	}

	/** The workspace children of the resource, with the deleted ones the status commands listed. */
	public IResource[] members(IResource resource) throws TeamException {
		// The linked set keeps workspace order and drops a listed deleted path that still exists
		// as a workspace member.
		LinkedHashSet<IResource> members = new LinkedHashSet<IResource>();
		try {
			// An inaccessible container or a file contributes no workspace children, so only
			// listed deleted paths can appear.
			if (resource instanceof IContainer && resource.isAccessible())
				members.addAll(Arrays.asList(((IContainer) resource).members()));
		} catch (CoreException e) {
			throw TeamException.asTeamException(e);
		}
		// The workspace root has no project state, so only its workspace children are returned.
		ProjectState state = resource.getType() == IResource.ROOT ? null : stateOf(resource.getProject());
		if (state != null) {
			IPath parent = resource.getProjectRelativePath();
			for (Map.Entry<String, GenericWorkingCopy.Kind> change : state.status.changes.entrySet()) {
				IPath path = new Path(change.getKey());
				// Only direct children are added. For parent src, the path src/C.java (2 segments
				// = 1 + 1) is added, while src/a/B.java (3 segments) is skipped. For the project
				// itself the parent has 0 segments and is a prefix of every path.
				if (change.getValue() == GenericWorkingCopy.Kind.DELETED && path.segmentCount() == parent.segmentCount() + 1
						&& parent.isPrefixOf(path))
					members.add(resourceOf(resource.getProject(), state, change.getKey()));
			}
		}
		return members.toArray(new IResource[members.size()]);
	}

	/** Gathers the changes from what the last scans found, without running the status commands again. */
	@Override
	public void collectOutOfSync(IResource[] resources, int depth, SyncInfoSet set, IProgressMonitor monitor) {
		for (IResource resource : resources) {
			// The root expands to the served projects, each collected at the same depth.
			if (resource.getType() == IResource.ROOT) {
				collectOutOfSync(roots(), depth, set, monitor);
				continue;
			}
			ProjectState state = stateOf(resource.getProject());
			if (state == null)
				continue;
			IPath parent = resource.getProjectRelativePath();
			for (String changed : state.status.changes.keySet()) {
				IPath path = new Path(changed);
				// below counts the segments beneath the resource. For resource src and change
				// src/a/B.java it is 2, which passes only at DEPTH_INFINITE. The resource itself
				// gives 0 and passes at every depth, including DEPTH_ZERO.
				int below = path.segmentCount() - parent.segmentCount();
				if (parent.isPrefixOf(path)
						&& (depth == IResource.DEPTH_INFINITE || below == 0 || (depth == IResource.DEPTH_ONE && below == 1))) {
					IResource member = resourceOf(resource.getProject(), state, changed);
					try {
						// A failing path becomes an error status in the set, so the other paths
						// are still collected.
						SyncInfo info = isExcluded(member) ? null : getSyncInfo(member);
						if (info != null)
							set.add(info);
					} catch (TeamException e) {
						set.addError(new TeamStatus(IStatus.ERROR, "jetbrains.teamcity.core", //$NON-NLS-1$
								ITeamStatus.RESOURCE_SYNC_INFO_ERROR, e.getMessage(), e, member));
					}
				}
			}
		}
	}

	/** Runs the status commands again in the projects of the resources and reports what changed. */
	public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
		// The set scans a project only once when several resources name it; depth plays no part,
		// because a scan always covers the whole project.
		LinkedHashSet<IProject> projects = new LinkedHashSet<IProject>();
		for (IResource resource : resources) {
			if (resource.getType() == IResource.ROOT)
				projects.addAll(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects()));
			else
				projects.add(resource.getProject());
		}
		// One unit of work per project.
		monitor.beginTask(getName(), projects.size());
		try {
			for (IProject project : projects) {
				// Cancellation is checked only between projects; a running scan is not interrupted
				// here.
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				rescan(project, monitor);
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}

	/** Scans the project again and fires the changes of the resources that were or are out of sync. */
	@Nullable
	private ProjectState rescan(@NotNull IProject project, @NotNull IProgressMonitor monitor) {
		ProjectState old;
		synchronized (myProjects) {
			old = myProjects.get(project);
		}
		ProjectState state = scan(project, monitor);
		// The cached URL carries over only if the project was served before; a newly served
		// project asks the info command again.
		if (state != null && old != null && old.status != null)
			state.url = old.url;
		synchronized (myProjects) {
			myProjects.put(project, state);
		}
		ArrayList<ISubscriberChangeEvent> events = new ArrayList<ISubscriberChangeEvent>();
		// A change in served status fires ROOT_ADDED or ROOT_REMOVED for the project.
		boolean served = state != null && state.status != null;
		boolean wasServed = old != null && old.status != null;
		if (served && !wasServed)
			events.add(new SubscriberChangeEvent(this, ISubscriberChangeEvent.ROOT_ADDED, project));
		if (!served && wasServed)
			events.add(new SubscriberChangeEvent(this, ISubscriberChangeEvent.ROOT_REMOVED, project));
		LinkedHashMap<String, IResource> changed = new LinkedHashMap<String, IResource>();
		// The old and new maps are merged so that a path that is no longer changed also gets
		// SYNC_CHANGED and views drop it. For example, old {a, b} and new {b, c} fire for a, b and
		// c, and b uses the old state's handle.
		for (ProjectState each : new ProjectState[] { old, state }) {
			if (each != null && each.status != null) {
				for (String path : each.status.changes.keySet()) {
					if (!changed.containsKey(path))
						changed.put(path, resourceOf(project, each, path));
				}
			}
		}
		for (IResource resource : changed.values())
			events.add(new SubscriberChangeEvent(this, ISubscriberChangeEvent.SYNC_CHANGED, resource));
		if (!events.isEmpty())
			fireTeamResourceChange(events.toArray(new ISubscriberChangeEvent[events.size()]));
		// Gives null for an unserved project, as stateOf does, so callers test only for null.
		return served ? state : null;
	}

	/** The state of a served project, scanning it the first time; null if the project is not served. */
	@Nullable
	private ProjectState stateOf(@NotNull IProject project) {
		// An inaccessible project gives null without touching the cache.
		if (!project.isAccessible())
			return null;
		ProjectState state;
		synchronized (myProjects) {
			state = myProjects.get(project);
		}
		if (state == null) {
			// The scan runs outside the lock, so two threads may both scan; the first result
			// stored wins, and both threads return it.
			state = scan(project, new NullProgressMonitor());
			synchronized (myProjects) {
				if (myProjects.get(project) == null)
					myProjects.put(project, state);
				state = myProjects.get(project);
			}
		}
		// A cached state with null status gives null without scanning again.
		return state != null && state.status != null ? state : null;
	}

	/** Runs the status commands in the project folder; a state without status if it is not served. */
	@Nullable
	private ProjectState scan(@NotNull IProject project, @NotNull IProgressMonitor monitor) {
		IPath location = project.getLocation();
		// A null result is stored by the caller as a null entry, so the next stateOf scans again,
		// for example after the provider is enabled.
		if (!project.isAccessible() || location == null || !isEnabled())
			return null;
		// Commands are read from the preferences on every scan, so an edit takes effect at the
		// next scan.
		GenericWorkingCopy workingCopy = new GenericWorkingCopy(location.toFile(), commands());
		GenericWorkingCopy.Status status = null;
		try {
			// A null status, or an IOException logged as a warning, leaves the project unserved;
			// problems reported with a status are only logged.
			status = workingCopy.scan(monitor);
			if (status != null) {
				for (String problem : status.problems)
					Activator.getDefault().getLog().log(Util.createStatus(IStatus.WARNING, problem));
			}
		} catch (IOException e) {
			Activator.getDefault().getLog().log(Util.createStatus(IStatus.WARNING, e.getMessage()));
		}
		Debug.getInstance().log(Debug.DEBUG_VCS, String.format("%s: %s %s", getClass().getSimpleName(), project, //$NON-NLS-1$
				status != null ? status.changes : "is not served")); //$NON-NLS-1$
		return new ProjectState(workingCopy, status);
	}

	/** The handle of a changed path: a folder if it is one on disk or has changed children, else a file. */
	@NotNull
	private static IResource resourceOf(@NotNull IProject project, @NotNull ProjectState state, @NotNull String path) {
		// An existing workspace member is used as it is; guessing is only needed for paths gone
		// from the workspace, such as deleted ones.
		IResource member = project.findMember(path);
		if (member != null)
			return member;
		if (new File(state.workingCopy.getFolder(), path).isDirectory())
			return project.getFolder(path);
		// A path missing from both disk and workspace is a folder when another change lies beneath
		// it (a deleted lib with a deleted lib/x.jar); otherwise it is a file.
		for (String other : state.status.changes.keySet()) {
			if (other.startsWith(path + "/")) //$NON-NLS-1$
				return project.getFolder(path);
		}
		return project.getFile(path);
	}

	@Nullable
	private String urlOf(@NotNull ProjectState state, @NotNull IProgressMonitor monitor) {
		// Locking the state means concurrent callers run the info command once; a failure leaves
		// url null, so the next call tries again.
		synchronized (state) {
			if (state.url == null) {
				try {
					state.url = state.workingCopy.info(null, monitor).get("url"); //$NON-NLS-1$
					// Trailing slashes are stripped so that appending "/" plus a path never
					// doubles the slash; for example R// becomes R.
					while (state.url != null && state.url.endsWith("/")) //$NON-NLS-1$
						state.url = state.url.substring(0, state.url.length() - 1);
				} catch (IOException e) {
					Debug.getInstance().log(Debug.DEBUG_VCS, e);
				}
			}
			return state.url;
		}
	}

	private static boolean isEnabled() {
		return getPreferences().getBoolean(Constants.Preferences.REMOTE_RUN_USE_GENERIC);
	}

	private static IPreferenceStore getPreferences() {
		return Activator.getDefault().getPreferenceStore();
	}

	private static Map<String, String> commands() {
		// A fresh map on every call, holding one entry per key in COMMANDS.
		HashMap<String, String> commands = new HashMap<String, String>();
		for (String key : COMMANDS)
			commands.put(key, getPreferences().getString(PREFERENCE_PREFIX + key));
		return commands;
	}

	public String getResourceURI(IResource resource, IProgressMonitor monitor) throws TeamException {
		ProjectState state = stateOf(resource.getProject());
		String url = state != null ? urlOf(state, monitor) : null;
		if (url == null)
			return null;
		String path = resource.getProjectRelativePath().toString();
		// The project itself maps to the bare URL; an empty relative path must not add a trailing
		// slash.
		return path.length() == 0 ? url : url + "/" + path; //$NON-NLS-1$
	}

	/** Nothing to prepare: the status commands already told what a remote run sends. */
	public void prepare(ITCRemoterunContext context, SyncInfoTree tree, IProgressMonitor monitor) {
	}

	/**
	 * Commits the session's paths, project by project, with the add command for the new ones and the commit
	 * command, after checking that each still has an outgoing change and none is in conflict.
	 */
	public void doDelayedCommit(IRemoteRunSessionData data, IProgressMonitor monitor) throws TeamException,
			ValidationException {
		// Committing has its own preference, separate from the one that enables the provider.
		if (!getPreferences().getBoolean(Constants.Preferences.REMOTE_RUN_GENERIC_ENABLE_COMMIT))
			throw invalid("Committing through the generic command-line provider is disabled in the preferences"); //$NON-NLS-1$
		LinkedHashMap<IProject, List<String>> byProject = new LinkedHashMap<IProject, List<String>>();
		for (String location : data.getPaths()) {
			// Each session path is mapped through its location and type to a resource in a served
			// project; one unmapped path fails the whole commit before any command runs.
			IResource resource = findResource(location, data.getType(location));
			if (resource == null)
				throw invalid(String.format("%s is not in a project of the generic provider", location)); //$NON-NLS-1$
			List<String> paths = byProject.get(resource.getProject());
			if (paths == null)
				byProject.put(resource.getProject(), paths = new ArrayList<String>());
			paths.add(resource.getProjectRelativePath().toString());
		}
		LinkedHashMap<IProject, ProjectState> states = new LinkedHashMap<IProject, ProjectState>();
		for (Map.Entry<IProject, List<String>> entry : byProject.entrySet()) {
			// Every project is rescanned and every path is validated before the first commit
			// command, so a stale or conflicting path in any project stops them all.
			ProjectState state = rescan(entry.getKey(), monitor);
			if (state == null)
				throw invalid(String.format("%s is not a working copy any more", entry.getKey().getName())); //$NON-NLS-1$
			for (String path : entry.getValue()) {
				GenericWorkingCopy.Kind kind = state.status.changes.get(path);
				if (kind == null)
					throw invalid(String.format("%s/%s has no local changes any more", entry.getKey().getName(), path)); //$NON-NLS-1$
				if (kind == GenericWorkingCopy.Kind.CONFLICT)
					throw invalid(String.format("%s/%s is in conflict", entry.getKey().getName(), path)); //$NON-NLS-1$
			}
			states.put(entry.getKey(), state);
		}
		// Projects are committed in session order; an exception from one stops the loop, so later
		// projects are not committed.
		for (Map.Entry<IProject, List<String>> entry : byProject.entrySet()) {
			IProject project = entry.getKey();
			try {
				states.get(project).workingCopy.commit(entry.getValue(), states.get(project).status, data.getComment(),
						monitor);
			} catch (IOException e) {
				throw new TeamException(e.getMessage(), e);
			} finally {
				// Done in finally so the cache and the workspace reflect what the commit command
				// changed, even when it fails.
				rescan(project, new NullProgressMonitor());
				refreshLocal(project, monitor);
			}
			// After the rescan this returns the fresh cached state; a project that is no longer
			// served gives null and skips the check.
			ProjectState after = stateOf(project);
			ArrayList<String> left = new ArrayList<String>();
			for (String path : entry.getValue()) {
				// Any committed path still listed as changed is reported, and all such paths are
				// named in the exception.
				if (after != null && after.status.changes.containsKey(path))
					left.add(path);
			}
			if (!left.isEmpty())
				throw new TeamException(String.format("The commit command left local changes in %s: %s", //$NON-NLS-1$
						project.getName(), left));
		}
	}

	private static ValidationException invalid(String message) {
		return new ValidationException(Util.createStatus(IStatus.ERROR, message));
	}

	/** The resource of the local path in a project this subscriber serves. */
	@Nullable
	private IResource findResource(@NotNull String location, int type) {
		// The session type decides between file and container lookup; several workspace resources
		// may share one location, and the first one in a served project is used.
		IResource[] resources = type == IResource.FILE ? ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(URIUtil.toURI(Path.fromOSString(location))) : ResourcesPlugin.getWorkspace()
				.getRoot().findContainersForLocationURI(URIUtil.toURI(Path.fromOSString(location)));
		for (IResource resource : resources) {
			if (resource.getType() != IResource.ROOT && stateOf(resource.getProject()) != null)
				return resource;
		}
		return null;
	}

	/** The commands may have touched files: let the workspace see them. */
	private static void refreshLocal(IProject project, IProgressMonitor monitor) {
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			Debug.getInstance().log(Debug.DEBUG_VCS, e);
		}
	}

	public void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException {
		// Always fails, because no revert command is configured.
		throw new TeamException("The generic command-line provider has no revert command"); //$NON-NLS-1$
	}

	/** The credentials the svn client stores: location = realm, type "svn". */
	public Collection<ICredential> getCredentials() {
		// A new reader of the default auth folder on each call, so the list reflects the client's
		// files at that moment.
		return new SvnCredentials(SvnCredentials.defaultAuthFolder()).list(this);
	}

	/** Deletes the client's file of the credential. */
	public void remove(ICredential credential) throws CoreException {
		new SvnCredentials(SvnCredentials.defaultAuthFolder()).remove(credential);
	}

	public void removeAll() throws CoreException {
		SvnCredentials credentials = new SvnCredentials(SvnCredentials.defaultAuthFolder());
		// The list is read first and each credential is then removed; a failing removal throws and
		// stops the rest.
		for (ICredential credential : credentials.list(this))
			credentials.remove(credential);
	}

	/** Forgets what the scans found and stops following the workspace. */
	public void dispose() {
		// The listener is removed first so that no new rescan jobs are scheduled, and after
		// clearing, any later lookup scans from scratch.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(myResourceListener);
		synchronized (myProjects) {
			myProjects.clear();
		}
	}
}
