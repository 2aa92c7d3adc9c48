/*
 * Keeps one shared registry of shelved change sets and their shelved file records, stored through
 * ShelveFileStorage, and moves file content between the Eclipse workspace and that storage. The
 * constructor loads the stored change sets and makes sure a default set exists, creating and
 * saving one if storage reports none. Shelving writes each file's record and content, notifies
 * supports and then listeners, and then rewrites each record with a base stamp taken from the
 * local file. Unshelving, removal and moving drop records from the per-set cache and from storage,
 * write content back to the workspace only when unshelving, and send one event per affected change
 * set. Each set's record list is loaded from storage the first time getResources asks for it.
 */
package jetbrains.teamcity.core.shelve;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.shelve.ShelveChangedEvent.EventType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class ShelveManager {
	/**
	 * Fallback default set with id -1, used only when no loaded change set reports isDefault.
	 */
	private static final IShelvedChangeSet DEFAULT_CHANGESET = new ShelvedChangeSet(-1, "<Default>", "Default Shelved Changeset");
	
	/**
	 * Set back to null by dispose, so the next getInstance builds a new manager that reloads
	 * everything from storage.
	 */
	private static ShelveManager ourInstance;
	
	/**
	 * Copy-on-write lists let callers register or unregister while a notification loop walks a
	 * snapshot of the list.
	 */
	private final List<IShelveSupport> mySupports;
	
	private final List<IShelveListener> myListeners;
	
	/**
	 * getChangeSets hands out this set itself, so callers see later additions and removals.
	 */
	private final HashSet<IShelvedChangeSet> myChangeSets;
	
	/**
	 * A null value means the set's records are not loaded yet; getResources loads them on first
	 * access.
	 */
	private final HashMap<IShelvedChangeSet, Collection<IShelvedResource>> myChangeToResourcesMap;

	/**
	 * Synchronized so that two first callers cannot each construct a manager and load storage
	 * twice.
	 */
	public static synchronized @NotNull ShelveManager getInstance() {
		if (ourInstance == null) {
			ourInstance = new ShelveManager();
		}
		return ourInstance;
	}
	
	private IShelvedChangeSet myDefaultChangeSet;
	
	private ShelveManager() {

		mySupports = new CopyOnWriteArrayList<IShelveSupport>();
		
		myListeners = new CopyOnWriteArrayList<IShelveListener>();
		
		myChangeSets = new HashSet<IShelvedChangeSet>();
		
		myChangeToResourcesMap = new HashMap<IShelvedChangeSet, Collection<IShelvedResource>>();
		
		// The listener list is still empty here, so the SET_ADDED events fired while loading reach
		// no one.
		for (IShelvedChangeSet changeSet : ShelveFileStorage.loadChangeSets()) {
			addChangeSet(changeSet);
			if (changeSet.isDefault()) {
				myDefaultChangeSet = changeSet;
			}
		}
		
		if (myDefaultChangeSet == null) {
			// The field is set before saving, so getDefaultChangeSet returns this set even if the
			// save throws; the set is registered only after a successful save.
			try {
				myDefaultChangeSet = DEFAULT_CHANGESET;
				ShelveFileStorage.saveChangeSet(DEFAULT_CHANGESET);
				addChangeSet(DEFAULT_CHANGESET);
			} catch (CoreException ex) {
				Activator.getDefault().getLog().log(ex.getStatus());
			}
		}
	}
	
	public @NotNull IShelvedChangeSet getDefaultChangeSet() {
		return myDefaultChangeSet;
	}
	
	
	/**
	 * Only the caches and the singleton are reset; the listener and support lists stay as they are
	 * on this instance.
	 */
	public synchronized void dispose() {
		myChangeSets.clear();
		myChangeToResourcesMap.clear();
		ourInstance = null;
	}
	
	public void addListener(@NotNull IShelveListener listener) {
		myListeners.add(listener);
	}
	
	public void removeListener(@NotNull IShelveListener listener) {
		myListeners.remove(listener);
	}
	
	public void addSupport(@NotNull IShelveSupport support) {
		mySupports.add(support);
	}
	
	public void removeSupport(@NotNull IShelveSupport support) {
		mySupports.remove(support);
	}
	
	/**
	 * Each support runs under SafeRunner, so an exception from one is logged by the platform and
	 * the remaining supports still run.
	 */
	private void notifySupports(@NotNull final Collection<? extends IResource> resources, @NotNull final IProgressMonitor monitor) {
		for (final IShelveSupport support : mySupports) {
			SafeRunner.run(new SafeRunnable() {

				public void run() throws Exception {
					support.shelved(resources, monitor);
				}
			
			});
		}
	}
	
	private void notifyChanges(@NotNull final ShelveChangedEvent event) {
		// Listeners are called one by one while holding the list's monitor; a listener that throws
		// does not stop the others.
		synchronized(myListeners) {
			for (final IShelveListener listener : myListeners) {
				//
				// notify listeners with protection
				//
				SafeRunner.run(new SafeRunnable() {

					@Override
					public void run() throws Exception {
						listener.shelveChanged(event);
					}
					
				});
				
			}
		}
	}
	
	private void addChangeSet(@NotNull IShelvedChangeSet changeSet) {
		//
		// add change set
		//
		myChangeSets.add(changeSet);
		// Stores null as "not loaded yet", replacing any cached records if the same set is added
		// again.
		myChangeToResourcesMap.put(changeSet, null);
		//
		// notify listeners
		//
		notifyChanges(new ShelveChangedEvent(EventType.SET_ADDED, changeSet));
	}
	
	/**
	 * Changes only the in-memory state; the stored copy is deleted by remove(IShelvedChangeSet).
	 */
	private void removeChangeSet(@NotNull IShelvedChangeSet changeSet) {
		//
		// remove changeset, but no clean up (no disposable items, etc.).
		//
		myChangeSets.remove(changeSet);
		myChangeToResourcesMap.remove(changeSet);
		//
		// notify listeners with protection!
		//
		notifyChanges(new ShelveChangedEvent(EventType.SET_REMOVED, changeSet));
	}
	
	public @NotNull IShelvedChangeSet createChangeSet() throws CoreException {
		// The id is the current time in milliseconds; the set is saved before it is registered, so
		// listeners only learn of sets that are already stored.
		IShelvedChangeSet changeSet = new ShelvedChangeSet(System.currentTimeMillis());
		ShelveFileStorage.saveChangeSet(changeSet);
		addChangeSet(changeSet);
		return changeSet;
	}
	
	public @NotNull IShelvedChangeSet createChangeSet(@NotNull String name, @Nullable String description) throws CoreException {
		// Uses hasChangeSet, which trims the stored names but not this name.
		if (hasChangeSet(name)) {
			throw new CoreException(Util.createStatus(IStatus.ERROR, String.format("There already is Shelved ChangeSet with name \"%s\"", name)));
		}
		IShelvedChangeSet changeSet = new ShelvedChangeSet(System.currentTimeMillis(), name, description);
		ShelveFileStorage.saveChangeSet(changeSet);
		addChangeSet(changeSet);
		return changeSet;
	}
	
	public @NotNull Collection<IShelvedChangeSet> getChangeSets() {
		return myChangeSets;
	}
	
	@SuppressWarnings("unchecked")
	@NotNull 
	Collection<? extends IShelvedResource> shelve(@NotNull IShelvedChangeSet changeset, @NotNull Collection<IFile> files, @NotNull IProgressMonitor monitor) throws CoreException {
		
		// One unit of work per file, reported after its content is copied.
		monitor.beginTask("Save content", files.size());
		
		//
		// Get current time stamp. We will use it for the case if we could not
		// get compute base revision. REVIEW: is it this way correct?
		//
		//
		long creationSamp =  System.currentTimeMillis();

		// Maps each workspace file to its new record; the values become both the event payload and
		// the return value, and all records share the single creationSamp stamp.
		HashMap<IFile, ShelvedFile> out = new HashMap<IFile, ShelvedFile>();
		
		for (IFile file : files) {
			
			monitor.subTask(file.getName());
			
			//
			// 1. Create shelved file without content. Calculate working revision.
			//
			
			ShelvedFile resource = new ShelvedFile(changeset, file.getFullPath().toPortableString(), creationSamp, getCharset(file));
			
			out.put(file, resource);
			
			// The record goes into the cached list first, which loads that list from storage if
			// needed, and is then written to storage; its content is written as a separate step.
			getResources(changeset).add(resource);
			
			save(resource);			
		
			//
			// 2. Copy content
			//
			saveContent(resource, file.getContents());
			
			monitor.worked(1);
		}
		
		//
		// CAST IS TRUE!
		//
		// If condition bellow wouldn't be true ShelvedResource does not
		// implement IShelvedResource or CopyOnWriteArray pollutes collections
		// param type.
		//
		Collection<? extends IShelvedResource> sresources = (Collection<? extends IShelvedResource>)(Collection) out.values();
		
		//
		// Notify protected listeners
		// 
		notifySupports(files, monitor);
		
		//
		// Notify notify other listeners
		//
		notifyChanges(new ShelveChangedEvent(EventType.RESOURCE_SHELVED, changeset, sresources));
		
		// This second pass runs after supports and listeners have been notified, so they see the
		// records before their base stamp is set.
		for (Entry<IFile, ShelvedFile> entry : out.entrySet()) {
			
			IFile file = entry.getKey();
			
			ShelvedFile resource = entry.getValue();
			
			//
			// Update revision - get it from the local file system. REVIEW: move it to the
			// wrapper?
			//
			long baseRevisionStamp = getBaseRevision(creationSamp, file);
			
			//
			// Update modification stamp and save it
			//
			resource.setBase(baseRevisionStamp);
			
			// Saving again overwrites the record written in the first pass with the new base
			// stamp.
			save(resource);
		}
		
		// Returns the values view of the local map, not a copy.
		return sresources;
	}
	
	/**
	 * Falls back to "UTF-8" when the file reports no charset or getCharset throws.
	 */
	private @NotNull String getCharset(@NotNull IFile file) {
		try {
			String charset = file.getCharset();
			if (charset != null) {
				return charset;
			}
		} catch (Exception ex) {
			
		}
		return "UTF-8";
	}
	
	void save(@NotNull IShelvedFile... files) throws CoreException {
		// Writes files one at a time; if one save throws, the files already written stay saved.
		for (IShelvedFile file : files) {
			ShelveFileStorage.saveChangeSetResource(file);
		}
	}
	
	void saveContent(@NotNull IShelvedFile file, @NotNull InputStream content) throws CoreException {
		ShelveFileStorage.saveChangeSetResourceContent(file, content);
	}
	
	/**
	 * Returns the local file's modification time; creationSamp if the file is not accessible or
	 * has no local location; or -1 if an exception was thrown, which is logged to the debug
	 * option.
	 */
	private long getBaseRevision(long creationSamp, @NotNull IFile file) {
		try {
			//
			// if resource is not accessible or
			// location in local-file system is null - consider resource does not
			// exists
			//
			if (!file.isAccessible() || file.getLocation() == null) {
				return creationSamp;
			}
			return file.getLocation().toFile().lastModified();
		} catch (Exception ex) {
			Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", ex);
		}
		return -1;
	}	
	
	void remove(@NotNull IShelvedChangeSet changeset)  throws CoreException {
		// The default set is never removed; for any other set, the in-memory entry and SET_REMOVED
		// event come first, then the stored copy is deleted.
		if (!changeset.isDefault()) {
			removeChangeSet(changeset);
			ShelveFileStorage.remove(changeset);
		}
	}
	
	/**
	 * Shared by remove, unshelve and moveTo; for each record it drops the cached entry, optionally
	 * restores the content, deletes it from storage and groups it by change set; events are sent
	 * only after the loop, so an exception part way through sends none.
	 */
	private @Nullable Collection<IFile> remove(boolean restoreContent, @NotNull EventType eventType, @NotNull Collection<? extends IShelvedResource> resources) throws CoreException {
		
		HashMap<IShelvedChangeSet, Collection<IShelvedResource>> map = new HashMap<IShelvedChangeSet, Collection<IShelvedResource>>();
		
		for (IShelvedResource resource : resources) {
			
			Collection<IShelvedResource> resourceCache = myChangeToResourcesMap.get(resource.getChangeSet());
			
			if (resourceCache != null) {
				// A record that is missing from a loaded cache is only logged; storage removal
				// still goes ahead.
				boolean removed = resourceCache.remove(resource);
				if (!removed) {
					Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Could not discard cache for %s", resource.getOrigin())); //$NON-NLS-1$
				}
			}
			
			//
			// Should we restore file content from shelve?
			//
			if (restoreContent) {
				NullProgressMonitor monitor = new NullProgressMonitor();
				IPath pathToRestore = resource.getOrigin();
				// findMember returns null for a path that is not in the workspace; the cast
				// assumes any existing member at that path is a file.
				IFile ifile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(pathToRestore);
				
				if (ifile == null) {
					
					Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Unshelve: could not find %s in workspace, will restore it", resource.getOrigin())); //$NON-NLS-1$
					
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					
					// Recreates the project, folders and file from the shelved record.
					ifile = restoreLostFile(root, (IShelvedFile) resource, monitor, ifile);
					
				} else {
					// force and keepHistory are both true, so the write goes ahead even if the
					// file is out of sync, and the old content goes to local history.
					ifile.setContents(((IShelvedFile) resource).getContents(), true, true, monitor);
				}
			}
			
			//
			// Remove file from the perminent disposable storage
			//
			ShelveFileStorage.remove(resource);
			
			//
			// Add removed resource every change set
			//
			Collection<IShelvedResource> mapped = map.get(resource.getChangeSet());
			// A HashSet per change set, so a record listed twice is reported once.
			if (mapped == null) {
				mapped = new HashSet<IShelvedResource>();
				map.put(resource.getChangeSet(), mapped);
			}
			mapped.add(resource);
		}
		
		//
		// Notify listeners
		//
		for (Entry<IShelvedChangeSet, Collection<IShelvedResource>> entry : map.entrySet()) {
			notifyChanges(new ShelveChangedEvent(eventType, entry.getKey(), entry.getValue()));
		}
		
		return null;
	}

    /**
     * The first segment of the origin names the project. For example, the origin
     * /proj/src/a/B.java has four segments: the loop creates /proj/src and /proj/src/a, and then
     * B.java is created with the shelved content and charset.
     */
    @NotNull private IFile restoreLostFile(@NotNull IWorkspaceRoot root, @NotNull IShelvedFile resource, @NotNull IProgressMonitor monitor, IFile ifile) throws CoreException {
        
        String rootAbsoluteLocation = root.getLocation().makeAbsolute().toPortableString();
        IPath absoluteLocation = Path.fromPortableString(String.format("%s/%s", rootAbsoluteLocation, resource.getOrigin().toPortableString()));
        
        // The incoming ifile argument is replaced here by a handle for the origin path.
        ifile = root.getFile(resource.getOrigin());
        
        InputStream stream = resource.getContents();
        try {
            
            IPath projectPath = Path.fromPortableString(resource.getOrigin().segment(0));
            IProject project = root.getProject(projectPath.segment(0));
            
            // A newly created project is opened straight away, because a closed project cannot
            // hold new folders or files.
            if (!project.exists()) {
            	project.create(monitor);
            	project.open(monitor);
            } else if (!project.isOpen()) {
            	project.open(monitor);
            }
            
            IPath current = projectPath;
            
            // The loop stops before the last segment, which is the file itself.
            for (int i = 1; i < (resource.getOrigin().segmentCount() - 1); i++) {
            	current = current.append(resource.getOrigin().segment(i));
            	IFolder folder = root.getFolder(current);
            	if (folder != null) {
            		// Only folders that are not accessible are created, with force set to true.
            		if (!folder.isAccessible()) { 
                		folder.create(true, true, monitor);	
                	}
            	}
            }
            
            ifile.create(stream, true, monitor);
            ifile.setCharset(resource.getCharset(), monitor);
        } catch (Exception ex) {
            throw new CoreException(Util.createStatus(ex));
        } finally {
        	FileUtil.close(stream);
        }
        return ifile;
    }
	
	/**
	 * Drops the records without touching the workspace, yet still reports them as
	 * RESOURCE_UNSHELVED.
	 */
	@Nullable Collection<IFile> remove(@NotNull Collection<? extends IShelvedResource> resources) throws CoreException {
		return remove(false, EventType.RESOURCE_UNSHELVED, resources);
	}
	
	/**
	 * Like remove, but first writes each record's content back into the workspace.
	 */
	@Nullable Collection<IFile> unshelve(@NotNull Collection<? extends IShelvedResource> resources) throws CoreException {
		return remove(true, EventType.RESOURCE_UNSHELVED, resources);
	}
	
	public boolean hasChangeSet(@NotNull String name) {
		for (IShelvedChangeSet set : myChangeSets) {
			// Only the stored name is trimmed, so an existing " a " matches the request "a", but
			// an existing "a" does not match the request " a ".
			if (set.getName().trim().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Caches resources of the change set, loading them from the storage on first access.
	 */
	@NotNull Collection<IShelvedResource> getResources(@NotNull IShelvedChangeSet changeset) {
		//
		// Since we neither add nor remove changeset, null means that
		// resources were not loaded before by calling getResources.
		//
		
		Collection<IShelvedResource> resources = new HashMap<IShelvedChangeSet, Collection<IShelvedResource>>(myChangeToResourcesMap).get(changeset);
		
		//
		// Looks dirty tho.
		//
		// Double checking will exclude race conditions and two or more
		// synchronously loaded files. Even though two threads A and B could
		// fetch resources - thread B (for instance) will do it twice in order
		// to execute SysCall again.
		//
		// REVIEW: check it second time? 
		//
		if (resources == null) {
			// Locks on the change set object and reads the live map again, so that for a given set
			// one thread loads from storage and another takes what was stored. If loading fails,
			// the error is logged and a new empty list is returned without being cached.
			synchronized (changeset) {
				if (myChangeToResourcesMap.get(changeset) == null) {
					try {
						resources = ShelveFileStorage.loadChangeSetResources(changeset);
						myChangeToResourcesMap.put(changeset, resources);
					} catch (CoreException ex) {
						Activator.getDefault().getLog().log(ex.getStatus());
					}
				} else {
					resources = myChangeToResourcesMap.get(changeset);
				}
			}
		} 
		//
		// Should we consider that shelved resource contains any files? Or we could assume that it does not?
		//
		return resources == null ? new ArrayList<IShelvedResource>() : resources;
	} 
	
	/**
	 * Reads the content from storage on each call, with no caching.
	 */
	@NotNull InputStream getContent(@NotNull IShelvedFile shelvedResource) throws CoreException {
		return ShelveFileStorage.loadChangeSetResourceContent(shelvedResource);
	}

	/**
	 * Copies each record into the target set with the same origin, time and properties, then sends
	 * RESOURCE_MOVED_IN for the target. After that it removes the source records without restoring
	 * them, which sends RESOURCE_MOVED_OUT per source set, and returns the new records.
	 */
	public @NotNull HashSet<IShelvedResource> moveTo(@NotNull IShelvedChangeSet target, @NotNull Collection<IShelvedResource> sfiles) throws CoreException {
		
		HashSet<IShelvedResource> out = new HashSet<IShelvedResource>();
		
		for (IShelvedResource sfile : sfiles) {
			
			//
			// Create new shelved file in a target change set
			//
			ShelvedFile resource = new ShelvedFile(target, sfile.getOrigin().toPortableString(), sfile.getTime(), sfile.getProperties());
			
			out.add(resource);
			
			getResources(target).add(resource);
			
			save(resource);
			
			// The source content is read here, before the source records are deleted below.
			saveContent(resource, ((IShelvedFile) sfile).getContents());
		}
		
		//
		// Notify that resources MOVED IN
		//
		notifyChanges(new ShelveChangedEvent(EventType.RESOURCE_MOVED_IN, target, out));
		
		//
		// Remove resources from the source change set but DO NOT restore them in a workspace
		//
		remove(false, EventType.RESOURCE_MOVED_OUT, sfiles);
		
		// Returns only the new target records; the source records have already been removed from
		// their caches and from storage.
		return out;
	}
}
