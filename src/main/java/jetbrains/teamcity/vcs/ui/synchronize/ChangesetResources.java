/*
 * Wraps Eclipse workspace files, folders and projects in subclasses of the internal resource
 * classes, so that each wrapper carries a changeset while still behaving like the workspace
 * resource it wraps. The static create methods reject null arguments and choose a wrapper by the
 * resource's runtime class. Each wrapper keeps its delegate and its changeset in final fields, and
 * forwards nearly every overridden call to the delegate unchanged. Three methods behave
 * differently. equals also compares changeset dates. getAdapter exposes the changeset, its
 * ActiveChangeSet and a resource mapping built over the wrapper. For files, getContents can read
 * from a content provider instead of the workspace.
 */
package jetbrains.teamcity.vcs.ui.synchronize;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Map;

import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.vcs.ITCChangeSet;

import org.eclipse.core.internal.localstore.FileSystemResourceManager;
import org.eclipse.core.internal.properties.IPropertyManager;
import org.eclipse.core.internal.resources.File;
import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.internal.resources.ResourceInfo;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.resources.mapping.SimpleResourceMapping;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentTypeMatcher;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps workspace resources so that they delegate to the original resource
 * while adapting to the changeset they belong to.
 */
public class ChangesetResources {

  /**
   * Dispatches on the concrete internal class of the resource. File, Folder and Project are
   * unrelated sibling classes, so at most one branch matches and the order of the checks does not
   * change the result. Any other IResource, for example the workspace root (which is none of the
   * three), falls through and yields null, so callers must check for null. Both arguments go
   * through Assert.isNotNull first, which throws an AssertionFailedException on null before any
   * dispatch happens.
   */
  public static IResource create(IResource res, ITCChangeSet changeset) {
    Assert.isNotNull(res);
    Assert.isNotNull(changeset);
    if(res instanceof File) {
      // Files wrapped through this generic entry point get no content provider, so their contents
      // are read from the workspace file itself.
      return create((File) res, changeset, null);
    } else if(res instanceof Folder) {
      return create((Folder) res, changeset);
    } else if(res instanceof Project) {
      return create((Project) res, changeset);
    }
    return null;
  }

  public static File create(@NotNull File file, @NotNull ITCChangeSet changeset,
    @Nullable ITCResourceContentProvider contentProvider) {
    Assert.isNotNull(file);
    Assert.isNotNull(changeset);
    return new ChangesetFile(file, changeset, contentProvider);
  }

  /**
   * Same null checks as the file factory. Folders have no content-provider variant, so a folder
   * wrapper only adds the changeset and adapter behaviour.
   */
  public static Folder create(Folder folder, ITCChangeSet changeset) {
    Assert.isNotNull(folder);
    Assert.isNotNull(changeset);
    return new ChangesetFolder(folder, changeset);
  }

  /**
   * Same null checks as the other factories. The changeset is attached to the project handle
   * itself, but the project's members are not wrapped when a caller asks for them.
   */
  public static Project create(Project project, ITCChangeSet changeset) {
    Assert.isNotNull(project);
    Assert.isNotNull(changeset);
    return new ChangesetProject(project, changeset);
  }

  /**
   * File wrapper tied to one changeset. It inherits from the internal File class so that code
   * testing for File or IFile accepts it, yet it overrides the public API to forward to
   * myDelegate. The state inherited from the superclass is built in the constructor but is mostly
   * bypassed by the overrides.
   */
  static class ChangesetFile extends org.eclipse.core.internal.resources.File {

    /**
     * The workspace file that receives almost every call. It is compared in equals and supplies
     * hashCode and toString.
     */
    private final File myDelegate;
    /**
     * The changeset this wrapper represents. Its date decides equality with other file wrappers,
     * and it is returned from getAdapter for ITCChangeSet.
     */
    private final ITCChangeSet  myChangeSet;
    /**
     * Optional source of file contents. It is null when the wrapper was created without one, and
     * in that case getContents falls back to the delegate.
     */
    private final ITCResourceContentProvider myContentProvider;

    /**
     * Initialises the inherited Resource state from the delegate's absolute file-system location,
     * not from its workspace-relative full path. The cast requires the delegate's workspace to be
     * the internal Workspace implementation. The overridden getters such as getFullPath and
     * getLocation return the delegate's values, so callers using the public API do not see the
     * location-based path given to the superclass.
     */
    protected ChangesetFile(File file, ITCChangeSet changeset, ITCResourceContentProvider contentProvider) {
      super(file.getLocation().makeAbsolute(), (Workspace)file.getWorkspace());
      myChangeSet = changeset;
      myDelegate = file;
      myContentProvider = contentProvider;
    }

    /**
     * Two file wrappers are equal when both have a changeset, the changesets have equal dates, and
     * the delegates are equal. For example, wrappers of /p/a.txt from two changesets with the same
     * date are equal. The same file wrapped for changesets with different dates is not equal, even
     * though hashCode gives both the same value. Any other comparison defers to the delegate.
     */
    public boolean equals(Object other) {
      // Wrappers built by the factories always have a non-null changeset because of the Assert
      // checks, so the null tests only matter for instances constructed some other way within the
      // package.
      if (other instanceof ChangesetFile && myChangeSet != null && ((ChangesetFile) other).myChangeSet != null) {
        return myChangeSet.getDate().equals(((ChangesetFile)other).myChangeSet.getDate())
          && myDelegate.equals(((ChangesetFile) other).myDelegate);
      } else {
        // Also covers comparison with a plain File. A wrapper is equal to the unwrapped resource
        // whenever the delegate's equals says so, which lets wrappers be found in collections
        // keyed by ordinary resources.
        return myDelegate.equals(other);
      }
    }

    /**
     * Answers the changeset-related adapters locally and passes every other request to the
     * delegate. The checks use identity on Class objects, so only the exact requested type
     * matches, not a subtype or supertype.
     */
    public Object getAdapter(Class adapter) {
      if (ITCChangeSet.class == adapter) {
        return myChangeSet;
      } else if (ActiveChangeSet.class == adapter) {
        // Exposes the Team ActiveChangeSet that the changeset carries, so Team synchronize code
        // can group this resource under it.
        return myChangeSet.getChangeSet(); 
      } else if (IResource.class == adapter) {
        // Returns the wrapper rather than the delegate, so code that adapts to IResource keeps the
        // changeset attached and can adapt again to ITCChangeSet.
        return this;
      } else if (ResourceMapping.class == adapter) {
        // Builds a new mapping on every call. The mapping wraps this object, not the delegate, so
        // a model traversal over it reaches the wrapper and its changeset adapters.
        return new SimpleResourceMapping(this);
      } else if (ITCResourceContentProvider.class == adapter) {
        // Returns null when no provider was attached, and callers treat that as "no adapter" under
        // the usual IAdaptable convention.
        return myContentProvider;
      }
      // Every other type, IFile included, is answered by the delegate. Those adapters belong to
      // the plain workspace file and carry no changeset.
      return myDelegate.getAdapter(adapter);
    }

    /**
     * All accept overloads forward to the delegate. Visitors therefore receive the delegate and
     * its descendants, not this wrapper, and cannot adapt what they visit to the changeset.
     */
    public void accept(IResourceProxyVisitor iResourceProxyVisitor, int i) throws CoreException {
      myDelegate.accept(iResourceProxyVisitor, i);
    }

    public void accept(IResourceVisitor iResourceVisitor, int i, boolean b) throws CoreException {
      myDelegate.accept(iResourceVisitor, i, b);
    }

    public void accept(IResourceVisitor iResourceVisitor, int i, int i1) throws CoreException {
      myDelegate.accept(iResourceVisitor, i, i1);
    }

    public void accept(IResourceVisitor iResourceVisitor) throws CoreException {
      myDelegate.accept(iResourceVisitor);
    }

    /**
     * Appends to the real workspace file. An attached content provider is unaffected, so later
     * getContents calls on this wrapper still return the provider's data.
     */
    public void appendContents(InputStream inputStream, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.appendContents(inputStream, b, b1, iProgressMonitor);
    }

    public void appendContents(InputStream inputStream, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.appendContents(inputStream, i, iProgressMonitor);
    }

    /**
     * The returned folder is a plain workspace handle with no changeset attached.
     */
    public IFolder changeToFolder() throws CoreException {
      return myDelegate.changeToFolder();
    }

    /**
     * The check methods run against the delegate's workspace state and throw its CoreExceptions.
     * The wrapper's own inherited resource info is not consulted.
     */
    public void checkAccessible(int i) throws CoreException {
      myDelegate.checkAccessible(i);
    }

    public IStatus checkCopyRequirements(IPath iPath, int i, int i1) throws CoreException {
      return myDelegate.checkCopyRequirements(iPath, i, i1);
    }

    public void checkDoesNotExist(int i, boolean b) throws CoreException {
      myDelegate.checkDoesNotExist(i, b);
    }

    public void checkExists(int i, boolean b) throws CoreException {
      myDelegate.checkExists(i, b);
    }

    public void checkLocal(int i, int i1) throws CoreException {
      myDelegate.checkLocal(i, i1);
    }

    public void checkValidPath(IPath iPath, int i, boolean b) throws CoreException {
      myDelegate.checkValidPath(iPath, i, b);
    }

    public void clearHistory(IProgressMonitor iProgressMonitor) {
      myDelegate.clearHistory(iProgressMonitor);
    }

    /**
     * Scheduling-rule tests use the delegate, so a job holding a rule on this wrapper is treated
     * the same as one holding a rule on the plain file.
     */
    public boolean contains(ISchedulingRule iSchedulingRule) {
      return myDelegate.contains(iSchedulingRule);
    }

    /**
     * Changes the delegate's entry in the workspace tree. The wrapper itself holds no separate
     * tree state that could change.
     */
    public void convertToPhantom() throws CoreException {
      myDelegate.convertToPhantom();
    }

    /**
     * Copies the real file. The copy at the destination is a plain resource and has no changeset
     * wrapper.
     */
    public void copy(IPath iPath, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iPath, b, iProgressMonitor);
    }

    public void copy(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iPath, i, iProgressMonitor);
    }

    public void copy(IProjectDescription iProjectDescription, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iProjectDescription, b, iProgressMonitor);
    }

    public void copy(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iProjectDescription, i, iProgressMonitor);
    }

    /**
     * Counts resources in the delegate's subtree. For a file this covers only the file itself.
     */
    public int countResources(int i, boolean b) {
      return myDelegate.countResources(i, b);
    }

    /**
     * Both create overloads create the real workspace file from the given stream. Creating through
     * the wrapper has the same effect on the workspace as creating through the delegate.
     */
    public void create(InputStream inputStream, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.create(inputStream, b, iProgressMonitor);
    }

    public void create(InputStream inputStream, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.create(inputStream, i, iProgressMonitor);
    }

    public void createLink(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.createLink(iPath, i, iProgressMonitor);
    }

    public void createLink(URI uri, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.createLink(uri, i, iProgressMonitor);
    }

    /**
     * Markers are created, found and deleted on the delegate, so they persist on the workspace
     * file. They are visible from plain handles as well as from every wrapper of the same file.
     */
    public IMarker createMarker(String s) throws CoreException {
      return myDelegate.createMarker(s);
    }

    public IResourceProxy createProxy() {
      return myDelegate.createProxy();
    }

    /**
     * Deleting through the wrapper deletes the workspace file. The wrapper object stays usable,
     * and exists() then reports the delegate's new state.
     */
    public void delete(boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(b, b1, iProgressMonitor);
    }

    public void delete(boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(b, iProgressMonitor);
    }

    public void delete(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(i, iProgressMonitor);
    }

    public void deleteMarkers(String s, boolean b, int i) throws CoreException {
      myDelegate.deleteMarkers(s, b, i);
    }

    public void deleteResource(boolean b, MultiStatus multiStatus) throws CoreException {
      myDelegate.deleteResource(b, multiStatus);
    }

    /**
     * Existence reflects the workspace file, not the changeset. A file the changeset refers to but
     * the workspace lacks reports false here.
     */
    public boolean exists() {
      return myDelegate.exists();
    }

    public boolean exists(int i, boolean b) {
      return myDelegate.exists(i, b);
    }

    public IResource findExistingResourceVariant(IPath iPath) {
      return myDelegate.findExistingResourceVariant(iPath);
    }

    public IMarker findMarker(long l) {
      return myDelegate.findMarker(l);
    }

    public IMarker[] findMarkers(String s, boolean b, int i) throws CoreException {
      return myDelegate.findMarkers(s, b, i);
    }

    public int findMaxProblemSeverity(String s, boolean b, int i) throws CoreException {
      return myDelegate.findMaxProblemSeverity(s, b, i);
    }

    /**
     * Charset queries come from the delegate even when a provider supplies the contents. A caller
     * that decodes the provider's stream with this charset therefore uses the workspace file's
     * setting.
     */
    public String getCharset() throws CoreException {
      return myDelegate.getCharset();
    }

    public String getCharset(boolean b) throws CoreException {
      return myDelegate.getCharset(b);
    }

    public String getCharsetFor(Reader reader) throws CoreException {
      return myDelegate.getCharsetFor(reader);
    }

    /**
     * Describes the delegate's contents as stored in the workspace, not the provider's stream, so
     * content type detection can disagree with what getContents returns.
     */
    public IContentDescription getContentDescription() throws CoreException {
      return myDelegate.getContentDescription();
    }

    /**
     * With a provider attached, every call asks the provider for a new stream. Without one, the
     * call reads the workspace file and may throw CoreException if the file is missing or out of
     * sync. The caller owns whichever stream is returned and must close it.
     */
    public InputStream getContents() throws CoreException {
      if (myContentProvider != null) {
        return myContentProvider.getContent();
      } else {
        return myDelegate.getContents();
      }
    }

    /**
     * The force flag applies only to the delegate path. When a provider is attached the flag is
     * ignored, and the result is identical to the no-argument overload.
     */
    public InputStream getContents(boolean b) throws CoreException {
      if (myContentProvider != null) {
        return myContentProvider.getContent();
      } else {
        return myDelegate.getContents(b);
      }
    }

    public int getEncoding() throws CoreException {
      return myDelegate.getEncoding();
    }

    /**
     * Name and extension come from the delegate. Display code shows the workspace file's name
     * whatever changeset is attached.
     */
    public String getFileExtension() {
      return myDelegate.getFileExtension();
    }

    public int getFlags(ResourceInfo resourceInfo) {
      return myDelegate.getFlags(resourceInfo);
    }

    /**
     * Reports the delegate's workspace-relative path. This differs from the absolute location the
     * superclass was constructed with, and it is the path most callers and resource mappings use.
     */
    public IPath getFullPath() {
      return myDelegate.getFullPath();
    }

    public IFileState[] getHistory(IProgressMonitor iProgressMonitor) {
      return myDelegate.getHistory(iProgressMonitor);
    }

    public FileSystemResourceManager getLocalManager() {
      return myDelegate.getLocalManager();
    }

    public long getLocalTimeStamp() {
      return myDelegate.getLocalTimeStamp();
    }

    /**
     * Returns the delegate's file-system location, which matches the value passed to the
     * superclass constructor.
     */
    public IPath getLocation() {
      return myDelegate.getLocation();
    }

    public URI getLocationURI() {
      return myDelegate.getLocationURI();
    }

    public IMarker getMarker(long l) {
      return myDelegate.getMarker(l);
    }

    /**
     * Modification stamps are the workspace file's. They change when the file is edited through
     * any handle, not only through this wrapper.
     */
    public long getModificationStamp() {
      return myDelegate.getModificationStamp();
    }

    public String getName() {
      return myDelegate.getName();
    }

    /**
     * The parent is a plain container. Navigating upwards from a wrapper leaves the changeset
     * behind.
     */
    public IContainer getParent() {
      return myDelegate.getParent();
    }

    public Map getPersistentProperties() throws CoreException {
      return myDelegate.getPersistentProperties();
    }

    public String getPersistentProperty(QualifiedName qualifiedName) throws CoreException {
      return myDelegate.getPersistentProperty(qualifiedName);
    }

    /**
     * Returns the delegate's project, which is not a ChangesetProject even when one exists for the
     * same changeset.
     */
    public IProject getProject() {
      return myDelegate.getProject();
    }

    public IPath getProjectRelativePath() {
      return myDelegate.getProjectRelativePath();
    }

    public IPropertyManager getPropertyManager() {
      return myDelegate.getPropertyManager();
    }

    public IPath getRawLocation() {
      return myDelegate.getRawLocation();
    }

    public URI getRawLocationURI() {
      return myDelegate.getRawLocationURI();
    }

    public ResourceAttributes getResourceAttributes() {
      return myDelegate.getResourceAttributes();
    }

    /**
     * Exposes the delegate's tree entry. Code that reads flags through this info sees the
     * workspace file's state.
     */
    public ResourceInfo getResourceInfo(boolean b, boolean b1) {
      return myDelegate.getResourceInfo(b, b1);
    }

    public Map getSessionProperties() throws CoreException {
      return myDelegate.getSessionProperties();
    }

    public Object getSessionProperty(QualifiedName qualifiedName) throws CoreException {
      return myDelegate.getSessionProperty(qualifiedName);
    }

    /**
     * Type and type string come from the delegate, so the wrapper reports itself as an ordinary
     * file.
     */
    public int getType() {
      return myDelegate.getType();
    }

    public String getTypeString() {
      return myDelegate.getTypeString();
    }

    public IWorkspace getWorkspace() {
      return myDelegate.getWorkspace();
    }

    /**
     * Uses only the delegate's hash. Every wrapper of the same file hashes alike whatever its
     * changeset. For example, two wrappers of /p/a.txt for different dates land in the same hash
     * bucket, and equals then separates them by date. Equal wrappers always have equal delegates,
     * so equal objects share a hash code.
     */
    public int hashCode() {
      return myDelegate.hashCode();
    }

    /**
     * Accessibility, derived, hidden, linked, local, phantom, read-only and team-private queries
     * all describe the delegate.
     */
    public boolean isAccessible() {
      return myDelegate.isAccessible();
    }

    public boolean isConflicting(ISchedulingRule iSchedulingRule) {
      return myDelegate.isConflicting(iSchedulingRule);
    }

    public boolean isDerived() {
      return myDelegate.isDerived();
    }

    public boolean isDerived(int i) {
      return myDelegate.isDerived(i);
    }

    public boolean isHidden() {
      return myDelegate.isHidden();
    }

    public boolean isLinked() {
      return myDelegate.isLinked();
    }

    public boolean isLinked(int i) {
      return myDelegate.isLinked(i);
    }

    public boolean isLocal(int i, int i1) {
      return myDelegate.isLocal(i, i1);
    }

    public boolean isLocal(int i) {
      return myDelegate.isLocal(i);
    }

    public boolean isPhantom() {
      return myDelegate.isPhantom();
    }

    public boolean isPhantom(int i) {
      return myDelegate.isPhantom(i);
    }

    public boolean isReadOnly() {
      return myDelegate.isReadOnly();
    }

    public boolean isSynchronized(int i) {
      return myDelegate.isSynchronized(i);
    }

    public boolean isTeamPrivateMember() {
      return myDelegate.isTeamPrivateMember();
    }

    public boolean isUnderLink() {
      return myDelegate.isUnderLink();
    }

    /**
     * Moving through the wrapper moves the real file. The wrapper still points at the delegate
     * handle, which refers to the old path afterwards.
     */
    public void move(IPath iPath, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, b, b1, iProgressMonitor);
    }

    public void move(IPath iPath, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, b, iProgressMonitor);
    }

    public void move(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, i, iProgressMonitor);
    }

    public void move(IProjectDescription iProjectDescription, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iProjectDescription, b, b1, iProgressMonitor);
    }

    public void move(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iProjectDescription, i, iProgressMonitor);
    }

    /**
     * Refreshes the delegate from the file system. The content provider is not involved.
     */
    public void refreshLocal(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.refreshLocal(i, iProgressMonitor);
    }

    /**
     * The rule-factory path and name requests forward to the delegate, so scheduling and locking
     * use the workspace file's identity.
     */
    public String requestName() {
      return myDelegate.requestName();
    }

    public IPath requestPath() {
      return myDelegate.requestPath();
    }

    /**
     * Reverts the delegate's stamp. This only succeeds under the conditions the delegate imposes.
     */
    public void revertModificationStamp(long l) throws CoreException {
      myDelegate.revertModificationStamp(l);
    }

    /**
     * Changes the workspace file's charset setting. That setting is shared with every other handle
     * to the file.
     */
    public void setCharset(String s, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setCharset(s, iProgressMonitor);
    }

    public void setCharset(String s) throws CoreException {
      myDelegate.setCharset(s);
    }

    /**
     * All setContents overloads write to the workspace file. With a provider attached, getContents
     * on this wrapper still returns the provider's stream, so a caller reading after writing does
     * not see its own data.
     */
    public void setContents(IFileState iFileState, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setContents(iFileState, b, b1, iProgressMonitor);
    }

    public void setContents(IFileState iFileState, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setContents(iFileState, i, iProgressMonitor);
    }

    public void setContents(InputStream inputStream, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setContents(inputStream, b, b1, iProgressMonitor);
    }

    public void setContents(InputStream inputStream, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setContents(inputStream, i, iProgressMonitor);
    }

    /**
     * Derived, hidden, team-private and read-only flags are set on the delegate and stay on the
     * workspace file after the wrapper is discarded.
     */
    public void setDerived(boolean b) throws CoreException {
      myDelegate.setDerived(b);
    }

    public void setHidden(boolean b) throws CoreException {
      myDelegate.setHidden(b);
    }

    public void setLocal(boolean b, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setLocal(b, i, iProgressMonitor);
    }

    public long setLocalTimeStamp(long l) throws CoreException {
      return myDelegate.setLocalTimeStamp(l);
    }

    /**
     * Persistent and session properties live on the delegate. Values set through one wrapper are
     * visible through plain handles and through wrappers for other changesets.
     */
    public void setPersistentProperty(QualifiedName qualifiedName, String s) throws CoreException {
      myDelegate.setPersistentProperty(qualifiedName, s);
    }

    public void setReadOnly(boolean b) {
      myDelegate.setReadOnly(b);
    }

    /**
     * Attributes change on the file system entry behind the delegate.
     */
    public void setResourceAttributes(ResourceAttributes resourceAttributes) throws CoreException {
      myDelegate.setResourceAttributes(resourceAttributes);
    }

    public void setSessionProperty(QualifiedName qualifiedName, Object o) throws CoreException {
      myDelegate.setSessionProperty(qualifiedName, o);
    }

    public void setTeamPrivateMember(boolean b) throws CoreException {
      myDelegate.setTeamPrivateMember(b);
    }

    /**
     * Tree synchronisation state is the delegate's. The wrapper takes no part in workspace tree
     * updates.
     */
    public boolean synchronizing(ResourceInfo resourceInfo) {
      return myDelegate.synchronizing(resourceInfo);
    }

    /**
     * Returns the delegate's text. In logs a wrapper cannot be told apart from the plain file, or
     * from wrappers for other changesets.
     */
    public String toString() {
      return myDelegate.toString();
    }

    /**
     * Touching updates the delegate's modification stamp, which any handle to the file can then
     * observe.
     */
    public void touch(IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.touch(iProgressMonitor);
    }

    /**
     * Forwarded like every other call. The delegate performs the metadata write.
     */
    public void updateMetadataFiles() throws CoreException {
      myDelegate.updateMetadataFiles();
    }
  }

  /**
   * Project wrapper tied to one changeset. It follows the same pattern as the file wrapper:
   * superclass state from the delegate's location, forwarding overrides, and its own equals and
   * getAdapter. It has no content provider.
   */
  static class ChangesetProject extends org.eclipse.core.internal.resources.Project {

    /**
     * The workspace project that handles every forwarded call and supplies hashCode and toString.
     */
    private final Project myDelegate;
    /**
     * The changeset whose date, together with the delegate, decides equality with other project
     * wrappers.
     */
    private final ITCChangeSet myChangeSet;

    /**
     * Builds the inherited Project state from the delegate's absolute location and its workspace.
     * Like the file wrapper, it needs the workspace to be the internal Workspace class for the
     * cast to succeed.
     */
    protected ChangesetProject(Project project, ITCChangeSet changeset) {
      super(project.getLocation().makeAbsolute(), (Workspace)project.getWorkspace());
      myDelegate = project;
      myChangeSet = changeset;
    }

    /**
     * Same rule as for files. Two project wrappers are equal when their changeset dates are equal
     * and their delegates are equal. Any other comparison, including one with a plain Project,
     * defers to the delegate's equals.
     */
    public boolean equals(Object other) {
      if (other instanceof ChangesetProject && myChangeSet != null && ((ChangesetProject) other).myChangeSet != null) {
        return myChangeSet.getDate().equals(((ChangesetProject)other).myChangeSet.getDate())
               && myDelegate.equals(((ChangesetProject) other).myDelegate);
      } else {
        return myDelegate.equals(other);
      }
    }

    /**
     * Answers the changeset, its ActiveChangeSet, itself and a mapping over itself. Everything
     * else goes to the delegate project.
     */
    public Object getAdapter(Class adapter) {
      if (ITCChangeSet.class == adapter) {
        return myChangeSet;
      } else if (ActiveChangeSet.class == adapter) {
        return myChangeSet.getChangeSet();
      } else if (IProject.class == adapter || IResource.class == adapter) {
        return this;
      } else if (ResourceMapping.class == adapter) {
        // A new mapping is created per call. Its traversal starts from this wrapper, but the
        // members found below it are plain resources.
        return new SimpleResourceMapping(this);
      }
      // Requests for types not listed above, such as nature-specific adapters, are answered by the
      // delegate without changeset context.
      return myDelegate.getAdapter(adapter);
    }

    public void accept(IResourceProxyVisitor iResourceProxyVisitor, int i) throws CoreException {
      myDelegate.accept(iResourceProxyVisitor, i);
    }

    public void accept(IResourceVisitor iResourceVisitor, int i, boolean b) throws CoreException {
      myDelegate.accept(iResourceVisitor, i, b);
    }

    public void accept(IResourceVisitor iResourceVisitor, int i, int i1) throws CoreException {
      myDelegate.accept(iResourceVisitor, i, i1);
    }

    public void accept(IResourceVisitor iResourceVisitor) throws CoreException {
      myDelegate.accept(iResourceVisitor);
    }

    /**
     * Both build overloads run the builders of the real project. Nothing about the changeset
     * reaches the builders.
     */
    public void build(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.build(i, iProgressMonitor);
    }

    public void build(int i, String s, Map map, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.build(i, s, map, iProgressMonitor);
    }

    public void checkAccessible(int i) throws CoreException {
      myDelegate.checkAccessible(i);
    }

    public IStatus checkCopyRequirements(IPath iPath, int i, int i1) throws CoreException {
      return myDelegate.checkCopyRequirements(iPath, i, i1);
    }

    public void checkDoesNotExist(int i, boolean b) throws CoreException {
      myDelegate.checkDoesNotExist(i, b);
    }

    public void checkExists(int i, boolean b) throws CoreException {
      myDelegate.checkExists(i, b);
    }

    public void checkLocal(int i, int i1) throws CoreException {
      myDelegate.checkLocal(i, i1);
    }

    public void checkValidPath(IPath iPath, int i, boolean b) throws CoreException {
      myDelegate.checkValidPath(iPath, i, b);
    }

    public void clearHistory(IProgressMonitor iProgressMonitor) {
      myDelegate.clearHistory(iProgressMonitor);
    }

    /**
     * Opening and closing act on the real project, so they affect every handle and wrapper that
     * refers to it.
     */
    public void close(IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.close(iProgressMonitor);
    }

    public boolean contains(ISchedulingRule iSchedulingRule) {
      return myDelegate.contains(iSchedulingRule);
    }

    public void convertToPhantom() throws CoreException {
      myDelegate.convertToPhantom();
    }

    public void copy(IPath iPath, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iPath, b, iProgressMonitor);
    }

    public void copy(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iPath, i, iProgressMonitor);
    }

    public void copy(IProjectDescription iProjectDescription, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iProjectDescription, b, iProgressMonitor);
    }

    public void copy(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iProjectDescription, i, iProgressMonitor);
    }

    public int countResources(int i, boolean b) {
      return myDelegate.countResources(i, b);
    }

    /**
     * The create overloads create the workspace project. A wrapper made before creation starts to
     * report exists() as true afterwards.
     */
    public void create(IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.create(iProgressMonitor);
    }

    public void create(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.create(iProjectDescription, i, iProgressMonitor);
    }

    public void create(IProjectDescription iProjectDescription, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.create(iProjectDescription, iProgressMonitor);
    }

    public void createLink(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.createLink(iPath, i, iProgressMonitor);
    }

    public void createLink(URI uri, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.createLink(uri, i, iProgressMonitor);
    }

    public IMarker createMarker(String s) throws CoreException {
      return myDelegate.createMarker(s);
    }

    public IResourceProxy createProxy() {
      return myDelegate.createProxy();
    }

    public void delete(boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(b, b1, iProgressMonitor);
    }

    public void delete(boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(b, iProgressMonitor);
    }

    public void delete(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(i, iProgressMonitor);
    }

    public void deleteMarkers(String s, boolean b, int i) throws CoreException {
      myDelegate.deleteMarkers(s, b, i);
    }

    public void deleteResource(boolean b, MultiStatus multiStatus) throws CoreException {
      myDelegate.deleteResource(b, multiStatus);
    }

    public boolean exists() {
      return myDelegate.exists();
    }

    public boolean exists(int i, boolean b) {
      return myDelegate.exists(i, b);
    }

    /**
     * Path existence checks are relative to the delegate and look up the workspace tree, not the
     * changeset.
     */
    public boolean exists(IPath iPath) {
      return myDelegate.exists(iPath);
    }

    /**
     * History lookup is done by the delegate's local history, which knows nothing about
     * changesets.
     */
    public IFile[] findDeletedMembersWithHistory(int i, IProgressMonitor iProgressMonitor) {
      return myDelegate.findDeletedMembersWithHistory(i, iProgressMonitor);
    }

    public IResource findExistingResourceVariant(IPath iPath) {
      return myDelegate.findExistingResourceVariant(iPath);
    }

    public IMarker findMarker(long l) {
      return myDelegate.findMarker(l);
    }

    public IMarker[] findMarkers(String s, boolean b, int i) throws CoreException {
      return myDelegate.findMarkers(s, b, i);
    }

    public int findMaxProblemSeverity(String s, boolean b, int i) throws CoreException {
      return myDelegate.findMaxProblemSeverity(s, b, i);
    }

    /**
     * The findMember overloads return plain resources. Callers that need changeset-aware children
     * must wrap the results through ChangesetResources.create themselves.
     */
    public IResource findMember(IPath iPath, boolean b) {
      return myDelegate.findMember(iPath, b);
    }

    public IResource findMember(IPath iPath) {
      return myDelegate.findMember(iPath);
    }

    public IResource findMember(String s, boolean b) {
      return myDelegate.findMember(s, b);
    }

    public IResource findMember(String s) {
      return myDelegate.findMember(s);
    }

    /**
     * The content type matcher and default charset are the project's own settings.
     */
    public IContentTypeMatcher getContentTypeMatcher() throws CoreException {
      return myDelegate.getContentTypeMatcher();
    }

    public String getDefaultCharset() throws CoreException {
      return myDelegate.getDefaultCharset();
    }

    public String getDefaultCharset(boolean b) {
      return myDelegate.getDefaultCharset(b);
    }

    /**
     * Returns the delegate's description. Changes made to it reach the workspace only through
     * setDescription, which also forwards.
     */
    public IProjectDescription getDescription() throws CoreException {
      return myDelegate.getDescription();
    }

    /**
     * getFile and getFolder create plain handles under the delegate project. They are not wrapped,
     * so adapting them to ITCChangeSet yields whatever the plain resource's adapters return.
     */
    public IFile getFile(IPath iPath) {
      return myDelegate.getFile(iPath);
    }

    public IFile getFile(String s) {
      return myDelegate.getFile(s);
    }

    public String getFileExtension() {
      return myDelegate.getFileExtension();
    }

    public int getFlags(ResourceInfo resourceInfo) {
      return myDelegate.getFlags(resourceInfo);
    }

    public IFolder getFolder(IPath iPath) {
      return myDelegate.getFolder(iPath);
    }

    public IFolder getFolder(String s) {
      return myDelegate.getFolder(s);
    }

    public IPath getFullPath() {
      return myDelegate.getFullPath();
    }

    public FileSystemResourceManager getLocalManager() {
      return myDelegate.getLocalManager();
    }

    public long getLocalTimeStamp() {
      return myDelegate.getLocalTimeStamp();
    }

    public IPath getLocation() {
      return myDelegate.getLocation();
    }

    public URI getLocationURI() {
      return myDelegate.getLocationURI();
    }

    public IMarker getMarker(long l) {
      return myDelegate.getMarker(l);
    }

    public long getModificationStamp() {
      return myDelegate.getModificationStamp();
    }

    public String getName() {
      return myDelegate.getName();
    }

    /**
     * Nature queries and nature instances come from the real project.
     */
    public IProjectNature getNature(String s) throws CoreException {
      return myDelegate.getNature(s);
    }

    public IContainer getParent() {
      return myDelegate.getParent();
    }

    public Map getPersistentProperties() throws CoreException {
      return myDelegate.getPersistentProperties();
    }

    public String getPersistentProperty(QualifiedName qualifiedName) throws CoreException {
      return myDelegate.getPersistentProperty(qualifiedName);
    }

    public IProject getProject() {
      return myDelegate.getProject();
    }

    public IPath getProjectRelativePath() {
      return myDelegate.getProjectRelativePath();
    }

    public IPropertyManager getPropertyManager() {
      return myDelegate.getPropertyManager();
    }

    public IPath getRawLocation() {
      return myDelegate.getRawLocation();
    }

    public URI getRawLocationURI() {
      return myDelegate.getRawLocationURI();
    }

    /**
     * Both arrays hold plain projects, and wrapping them is left to callers.
     */
    public IProject[] getReferencedProjects() throws CoreException {
      return myDelegate.getReferencedProjects();
    }

    public IProject[] getReferencingProjects() {
      return myDelegate.getReferencingProjects();
    }

    public ResourceAttributes getResourceAttributes() {
      return myDelegate.getResourceAttributes();
    }

    public ResourceInfo getResourceInfo(boolean b, boolean b1) {
      return myDelegate.getResourceInfo(b, b1);
    }

    public Map getSessionProperties() throws CoreException {
      return myDelegate.getSessionProperties();
    }

    public Object getSessionProperty(QualifiedName qualifiedName) throws CoreException {
      return myDelegate.getSessionProperty(qualifiedName);
    }

    public int getType() {
      return myDelegate.getType();
    }

    public String getTypeString() {
      return myDelegate.getTypeString();
    }

    public IPath getWorkingLocation(String s) {
      return myDelegate.getWorkingLocation(s);
    }

    public IWorkspace getWorkspace() {
      return myDelegate.getWorkspace();
    }

    /**
     * Uses the delegate's hash only. Project wrappers that differ only in changeset date share a
     * hash code and are told apart by equals.
     */
    public int hashCode() {
      return myDelegate.hashCode();
    }

    public boolean hasNature(String s) throws CoreException {
      return myDelegate.hasNature(s);
    }

    /**
     * Exposes the delegate's internal description object directly, so changes to it affect the
     * workspace project.
     */
    public ProjectDescription internalGetDescription() {
      return myDelegate.internalGetDescription();
    }

    /**
     * Updates the local flag in the delegate's tree entry.
     */
    public void internalSetLocal(boolean b, int i) throws CoreException {
      myDelegate.internalSetLocal(b, i);
    }

    public boolean isAccessible() {
      return myDelegate.isAccessible();
    }

    public boolean isConflicting(ISchedulingRule iSchedulingRule) {
      return myDelegate.isConflicting(iSchedulingRule);
    }

    public boolean isDerived() {
      return myDelegate.isDerived();
    }

    public boolean isDerived(int i) {
      return myDelegate.isDerived(i);
    }

    public boolean isHidden() {
      return myDelegate.isHidden();
    }

    public boolean isLinked() {
      return myDelegate.isLinked();
    }

    public boolean isLinked(int i) {
      return myDelegate.isLinked(i);
    }

    public boolean isLocal(int i, int i1) {
      return myDelegate.isLocal(i, i1);
    }

    public boolean isLocal(int i) {
      return myDelegate.isLocal(i);
    }

    public boolean isNatureEnabled(String s) throws CoreException {
      return myDelegate.isNatureEnabled(s);
    }

    /**
     * Open state is that of the real project. A closed project makes most member and description
     * calls throw CoreException through the delegate.
     */
    public boolean isOpen() {
      return myDelegate.isOpen();
    }

    public boolean isOpen(int i) {
      return myDelegate.isOpen(i);
    }

    public boolean isPhantom() {
      return myDelegate.isPhantom();
    }

    public boolean isPhantom(int i) {
      return myDelegate.isPhantom(i);
    }

    public boolean isReadOnly() {
      return myDelegate.isReadOnly();
    }

    public boolean isSynchronized(int i) {
      return myDelegate.isSynchronized(i);
    }

    public boolean isTeamPrivateMember() {
      return myDelegate.isTeamPrivateMember();
    }

    public boolean isUnderLink() {
      return myDelegate.isUnderLink();
    }

    /**
     * The members overloads return the delegate's children as plain resources. A synchronize view
     * that walks down from this wrapper sees unwrapped files and folders.
     */
    public IResource[] members() throws CoreException {
      return myDelegate.members();
    }

    public IResource[] members(boolean b) throws CoreException {
      return myDelegate.members(b);
    }

    public IResource[] members(int i) throws CoreException {
      return myDelegate.members(i);
    }

    /**
     * The move overloads relocate the real project. The wrapper keeps the old delegate handle
     * afterwards.
     */
    public void move(IPath iPath, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, b, b1, iProgressMonitor);
    }

    public void move(IPath iPath, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, b, iProgressMonitor);
    }

    public void move(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, i, iProgressMonitor);
    }

    public void move(IProjectDescription iProjectDescription, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iProjectDescription, b, b1, iProgressMonitor);
    }

    public void move(IProjectDescription iProjectDescription, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iProjectDescription, b, iProgressMonitor);
    }

    public void move(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iProjectDescription, i, iProgressMonitor);
    }

    /**
     * Opens the workspace project. Any member lookups that follow go through the now-open
     * delegate.
     */
    public void open(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.open(i, iProgressMonitor);
    }

    public void open(IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.open(iProgressMonitor);
    }

    public void refreshLocal(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.refreshLocal(i, iProgressMonitor);
    }

    public String requestName() {
      return myDelegate.requestName();
    }

    public IPath requestPath() {
      return myDelegate.requestPath();
    }

    public void revertModificationStamp(long l) throws CoreException {
      myDelegate.revertModificationStamp(l);
    }

    /**
     * The default charset is stored on the real project and is inherited by its files whatever
     * changeset they are viewed through.
     */
    public void setDefaultCharset(String s, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setDefaultCharset(s, iProgressMonitor);
    }

    public void setDefaultCharset(String s) throws CoreException {
      myDelegate.setDefaultCharset(s);
    }

    public void setDerived(boolean b) throws CoreException {
      myDelegate.setDerived(b);
    }

    /**
     * Writes the description to the real project. This can trigger builds or nature changes there.
     */
    public void setDescription(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setDescription(iProjectDescription, i, iProgressMonitor);
    }

    public void setDescription(IProjectDescription iProjectDescription, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setDescription(iProjectDescription, iProgressMonitor);
    }

    public void setHidden(boolean b) throws CoreException {
      myDelegate.setHidden(b);
    }

    public void setLocal(boolean b, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setLocal(b, i, iProgressMonitor);
    }

    public long setLocalTimeStamp(long l) throws CoreException {
      return myDelegate.setLocalTimeStamp(l);
    }

    public void setPersistentProperty(QualifiedName qualifiedName, String s) throws CoreException {
      myDelegate.setPersistentProperty(qualifiedName, s);
    }

    public void setReadOnly(boolean b) {
      myDelegate.setReadOnly(b);
    }

    public void setResourceAttributes(ResourceAttributes resourceAttributes) throws CoreException {
      myDelegate.setResourceAttributes(resourceAttributes);
    }

    public void setSessionProperty(QualifiedName qualifiedName, Object o) throws CoreException {
      myDelegate.setSessionProperty(qualifiedName, o);
    }

    public void setTeamPrivateMember(boolean b) throws CoreException {
      myDelegate.setTeamPrivateMember(b);
    }

    public boolean synchronizing(ResourceInfo resourceInfo) {
      return myDelegate.synchronizing(resourceInfo);
    }

    public String toString() {
      return myDelegate.toString();
    }

    public void touch(IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.touch(iProgressMonitor);
    }

    /**
     * Both writeDescription overloads persist the delegate's description to disk.
     */
    public void writeDescription(int i) throws CoreException {
      myDelegate.writeDescription(i);
    }

    public void writeDescription(IProjectDescription iProjectDescription, int i, boolean b, boolean b1) throws CoreException {
      myDelegate.writeDescription(iProjectDescription, i, b, b1);
    }
  }

  /**
   * Folder wrapper tied to one changeset. It is built and compared like the file and project
   * wrappers and has no content provider, so it adds only changeset identity and adapters.
   */
  static class ChangesetFolder extends org.eclipse.core.internal.resources.Folder {
    /**
     * The workspace folder that every forwarded call reaches.
     */
    private final Folder myDelegate;
    /**
     * The changeset whose date takes part in equals and which getAdapter returns.
     */
    private final ITCChangeSet myChangeSet;

    /**
     * Builds the inherited Folder state from the delegate's absolute location and its workspace.
     * The internal Workspace cast applies here as in the other wrappers.
     */
    protected ChangesetFolder(Folder folder, ITCChangeSet changeset) {
      super(folder.getLocation().makeAbsolute(), (Workspace)folder.getWorkspace());
      myDelegate = folder;
      myChangeSet = changeset;
    }

    /**
     * Folder wrappers are equal when their changeset dates and their delegates are equal.
     * Comparisons with anything else go to the delegate's equals.
     */
    public boolean equals(Object other) {
      if (other instanceof ChangesetFolder && myChangeSet != null && ((ChangesetFolder) other).myChangeSet != null) {
        return myChangeSet.getDate().equals(((ChangesetFolder)other).myChangeSet.getDate())
          && myDelegate.equals(((ChangesetFolder) other).myDelegate);
      } else {
        return myDelegate.equals(other);
      }
    }

    /**
     * Matches the project wrapper's adapter rules, with IFolder taking the place of IProject.
     */
    public Object getAdapter(Class adapter) {
      if (ITCChangeSet.class == adapter) {
        return myChangeSet;
      } else if (ActiveChangeSet.class == adapter) {
        return myChangeSet.getChangeSet();
      } else if (IFolder.class == adapter || IResource.class == adapter) {
        return this;
      } else if (ResourceMapping.class == adapter) {
        // The mapping is rooted at the wrapper. Its traversal reaches the folder's plain children.
        return new SimpleResourceMapping(this);
      }
      // All other adapter types come from the plain folder.
      return myDelegate.getAdapter(adapter);
    }

    public void accept(IResourceProxyVisitor iResourceProxyVisitor, int i) throws CoreException {
      myDelegate.accept(iResourceProxyVisitor, i);
    }

    public void accept(IResourceVisitor iResourceVisitor, int i, boolean b) throws CoreException {
      myDelegate.accept(iResourceVisitor, i, b);
    }

    public void accept(IResourceVisitor iResourceVisitor, int i, int i1) throws CoreException {
      myDelegate.accept(iResourceVisitor, i, i1);
    }

    public void accept(IResourceVisitor iResourceVisitor) throws CoreException {
      myDelegate.accept(iResourceVisitor);
    }

    /**
     * The resulting file handle is plain. Its contents come from the workspace, not from any
     * provider.
     */
    public IFile changeToFile() throws CoreException {
      return myDelegate.changeToFile();
    }

    public void checkAccessible(int i) throws CoreException {
      myDelegate.checkAccessible(i);
    }

    public IStatus checkCopyRequirements(IPath iPath, int i, int i1) throws CoreException {
      return myDelegate.checkCopyRequirements(iPath, i, i1);
    }

    public void checkDoesNotExist(int i, boolean b) throws CoreException {
      myDelegate.checkDoesNotExist(i, b);
    }

    public void checkExists(int i, boolean b) throws CoreException {
      myDelegate.checkExists(i, b);
    }

    public void checkLocal(int i, int i1) throws CoreException {
      myDelegate.checkLocal(i, i1);
    }

    public void checkValidPath(IPath iPath, int i, boolean b) throws CoreException {
      myDelegate.checkValidPath(iPath, i, b);
    }

    public void clearHistory(IProgressMonitor iProgressMonitor) {
      myDelegate.clearHistory(iProgressMonitor);
    }

    public boolean contains(ISchedulingRule iSchedulingRule) {
      return myDelegate.contains(iSchedulingRule);
    }

    public void convertToPhantom() throws CoreException {
      myDelegate.convertToPhantom();
    }

    public void copy(IPath iPath, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iPath, b, iProgressMonitor);
    }

    public void copy(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iPath, i, iProgressMonitor);
    }

    public void copy(IProjectDescription iProjectDescription, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iProjectDescription, b, iProgressMonitor);
    }

    public void copy(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.copy(iProjectDescription, i, iProgressMonitor);
    }

    public int countResources(int i, boolean b) {
      return myDelegate.countResources(i, b);
    }

    /**
     * Both create overloads create the real folder in the workspace.
     */
    public void create(boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.create(b, b1, iProgressMonitor);
    }

    public void create(int i, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.create(i, b, iProgressMonitor);
    }

    public void createLink(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.createLink(iPath, i, iProgressMonitor);
    }

    public void createLink(URI uri, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.createLink(uri, i, iProgressMonitor);
    }

    public IMarker createMarker(String s) throws CoreException {
      return myDelegate.createMarker(s);
    }

    public IResourceProxy createProxy() {
      return myDelegate.createProxy();
    }

    public void delete(boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(b, b1, iProgressMonitor);
    }

    public void delete(boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(b, iProgressMonitor);
    }

    public void delete(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.delete(i, iProgressMonitor);
    }

    public void deleteMarkers(String s, boolean b, int i) throws CoreException {
      myDelegate.deleteMarkers(s, b, i);
    }

    public void deleteResource(boolean b, MultiStatus multiStatus) throws CoreException {
      myDelegate.deleteResource(b, multiStatus);
    }

    /**
     * Creates the real folder when it is missing, through the delegate. Missing parent folders are
     * the delegate's concern.
     */
    public void ensureExists(IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.ensureExists(iProgressMonitor);
    }

    public boolean exists() {
      return myDelegate.exists();
    }

    public boolean exists(int i, boolean b) {
      return myDelegate.exists(i, b);
    }

    /**
     * Checks a path relative to the delegate folder in the workspace tree.
     */
    public boolean exists(IPath iPath) {
      return myDelegate.exists(iPath);
    }

    public IFile[] findDeletedMembersWithHistory(int i, IProgressMonitor iProgressMonitor) {
      return myDelegate.findDeletedMembersWithHistory(i, iProgressMonitor);
    }

    public IResource findExistingResourceVariant(IPath iPath) {
      return myDelegate.findExistingResourceVariant(iPath);
    }

    public IMarker findMarker(long l) {
      return myDelegate.findMarker(l);
    }

    public IMarker[] findMarkers(String s, boolean b, int i) throws CoreException {
      return myDelegate.findMarkers(s, b, i);
    }

    public int findMaxProblemSeverity(String s, boolean b, int i) throws CoreException {
      return myDelegate.findMaxProblemSeverity(s, b, i);
    }

    /**
     * The findMember overloads return plain children. Callers wrap them through the factories when
     * they need changeset adapters.
     */
    public IResource findMember(IPath iPath, boolean b) {
      return myDelegate.findMember(iPath, b);
    }

    public IResource findMember(IPath iPath) {
      return myDelegate.findMember(iPath);
    }

    public IResource findMember(String s, boolean b) {
      return myDelegate.findMember(s, b);
    }

    public IResource findMember(String s) {
      return myDelegate.findMember(s);
    }

    /**
     * Charset queries report the folder's own setting, or the inherited one, as the delegate
     * resolves it.
     */
    public String getDefaultCharset() throws CoreException {
      return myDelegate.getDefaultCharset();
    }

    public String getDefaultCharset(boolean b) {
      return myDelegate.getDefaultCharset(b);
    }

    /**
     * getFile and getFolder return plain handles below the delegate.
     */
    public IFile getFile(IPath iPath) {
      return myDelegate.getFile(iPath);
    }

    public IFile getFile(String s) {
      return myDelegate.getFile(s);
    }

    public String getFileExtension() {
      return myDelegate.getFileExtension();
    }

    public int getFlags(ResourceInfo resourceInfo) {
      return myDelegate.getFlags(resourceInfo);
    }

    public IFolder getFolder(IPath iPath) {
      return myDelegate.getFolder(iPath);
    }

    public IFolder getFolder(String s) {
      return myDelegate.getFolder(s);
    }

    public IPath getFullPath() {
      return myDelegate.getFullPath();
    }

    public FileSystemResourceManager getLocalManager() {
      return myDelegate.getLocalManager();
    }

    public long getLocalTimeStamp() {
      return myDelegate.getLocalTimeStamp();
    }

    public IPath getLocation() {
      return myDelegate.getLocation();
    }

    public URI getLocationURI() {
      return myDelegate.getLocationURI();
    }

    public IMarker getMarker(long l) {
      return myDelegate.getMarker(l);
    }

    public long getModificationStamp() {
      return myDelegate.getModificationStamp();
    }

    public String getName() {
      return myDelegate.getName();
    }

    /**
     * The parent is a plain container, so walking upwards from a wrapped folder drops the
     * changeset.
     */
    public IContainer getParent() {
      return myDelegate.getParent();
    }

    public Map getPersistentProperties() throws CoreException {
      return myDelegate.getPersistentProperties();
    }

    public String getPersistentProperty(QualifiedName qualifiedName) throws CoreException {
      return myDelegate.getPersistentProperty(qualifiedName);
    }

    public IProject getProject() {
      return myDelegate.getProject();
    }

    public IPath getProjectRelativePath() {
      return myDelegate.getProjectRelativePath();
    }

    public IPropertyManager getPropertyManager() {
      return myDelegate.getPropertyManager();
    }

    public IPath getRawLocation() {
      return myDelegate.getRawLocation();
    }

    public URI getRawLocationURI() {
      return myDelegate.getRawLocationURI();
    }

    public ResourceAttributes getResourceAttributes() {
      return myDelegate.getResourceAttributes();
    }

    public ResourceInfo getResourceInfo(boolean b, boolean b1) {
      return myDelegate.getResourceInfo(b, b1);
    }

    public Map getSessionProperties() throws CoreException {
      return myDelegate.getSessionProperties();
    }

    public Object getSessionProperty(QualifiedName qualifiedName) throws CoreException {
      return myDelegate.getSessionProperty(qualifiedName);
    }

    public int getType() {
      return myDelegate.getType();
    }

    public String getTypeString() {
      return myDelegate.getTypeString();
    }

    public IWorkspace getWorkspace() {
      return myDelegate.getWorkspace();
    }

    /**
     * Hashes by the delegate, so wrappers of one folder for different changesets collide and are
     * separated by equals on their dates.
     */
    public int hashCode() {
      return myDelegate.hashCode();
    }

    /**
     * Runs the delegate's internal creation with the given flags. The wrapper's own superclass
     * state stays untouched.
     */
    public void internalCreate(int i, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.internalCreate(i, b, iProgressMonitor);
    }

    public boolean isAccessible() {
      return myDelegate.isAccessible();
    }

    public boolean isConflicting(ISchedulingRule iSchedulingRule) {
      return myDelegate.isConflicting(iSchedulingRule);
    }

    /**
     * All state queries, such as derived, hidden, linked, local, phantom, read-only and
     * team-private, describe the real folder.
     */
    public boolean isDerived() {
      return myDelegate.isDerived();
    }

    public boolean isDerived(int i) {
      return myDelegate.isDerived(i);
    }

    public boolean isHidden() {
      return myDelegate.isHidden();
    }

    public boolean isLinked() {
      return myDelegate.isLinked();
    }

    public boolean isLinked(int i) {
      return myDelegate.isLinked(i);
    }

    public boolean isLocal(int i, int i1) {
      return myDelegate.isLocal(i, i1);
    }

    public boolean isLocal(int i) {
      return myDelegate.isLocal(i);
    }

    public boolean isPhantom() {
      return myDelegate.isPhantom();
    }

    public boolean isPhantom(int i) {
      return myDelegate.isPhantom(i);
    }

    public boolean isReadOnly() {
      return myDelegate.isReadOnly();
    }

    public boolean isSynchronized(int i) {
      return myDelegate.isSynchronized(i);
    }

    public boolean isTeamPrivateMember() {
      return myDelegate.isTeamPrivateMember();
    }

    public boolean isUnderLink() {
      return myDelegate.isUnderLink();
    }

    /**
     * The members overloads return unwrapped children. Code expecting changeset-aware children
     * must wrap each one itself.
     */
    public IResource[] members() throws CoreException {
      return myDelegate.members();
    }

    public IResource[] members(boolean b) throws CoreException {
      return myDelegate.members(b);
    }

    public IResource[] members(int i) throws CoreException {
      return myDelegate.members(i);
    }

    /**
     * The move overloads relocate the real folder. The wrapper still refers to the old delegate
     * handle afterwards.
     */
    public void move(IPath iPath, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, b, b1, iProgressMonitor);
    }

    public void move(IPath iPath, boolean b, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, b, iProgressMonitor);
    }

    public void move(IPath iPath, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iPath, i, iProgressMonitor);
    }

    public void move(IProjectDescription iProjectDescription, boolean b, boolean b1, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iProjectDescription, b, b1, iProgressMonitor);
    }

    public void move(IProjectDescription iProjectDescription, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.move(iProjectDescription, i, iProgressMonitor);
    }

    public void refreshLocal(int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.refreshLocal(i, iProgressMonitor);
    }

    public String requestName() {
      return myDelegate.requestName();
    }

    public IPath requestPath() {
      return myDelegate.requestPath();
    }

    public void revertModificationStamp(long l) throws CoreException {
      myDelegate.revertModificationStamp(l);
    }

    /**
     * Setting the default charset affects the real folder and every file under it.
     */
    public void setDefaultCharset(String s, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setDefaultCharset(s, iProgressMonitor);
    }

    public void setDefaultCharset(String s) throws CoreException {
      myDelegate.setDefaultCharset(s);
    }

    public void setDerived(boolean b) throws CoreException {
      myDelegate.setDerived(b);
    }

    public void setHidden(boolean b) throws CoreException {
      myDelegate.setHidden(b);
    }

    public void setLocal(boolean b, int i, IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.setLocal(b, i, iProgressMonitor);
    }

    public long setLocalTimeStamp(long l) throws CoreException {
      return myDelegate.setLocalTimeStamp(l);
    }

    /**
     * Persistent and session properties are stored on the delegate, so they are shared with plain
     * handles.
     */
    public void setPersistentProperty(QualifiedName qualifiedName, String s) throws CoreException {
      myDelegate.setPersistentProperty(qualifiedName, s);
    }

    public void setReadOnly(boolean b) {
      myDelegate.setReadOnly(b);
    }

    public void setResourceAttributes(ResourceAttributes resourceAttributes) throws CoreException {
      myDelegate.setResourceAttributes(resourceAttributes);
    }

    public void setSessionProperty(QualifiedName qualifiedName, Object o) throws CoreException {
      myDelegate.setSessionProperty(qualifiedName, o);
    }

    public void setTeamPrivateMember(boolean b) throws CoreException {
      myDelegate.setTeamPrivateMember(b);
    }

    public boolean synchronizing(ResourceInfo resourceInfo) {
      return myDelegate.synchronizing(resourceInfo);
    }

    /**
     * Uses the delegate's text, so a folder wrapper looks like the plain folder in logs and
     * debuggers.
     */
    public String toString() {
      return myDelegate.toString();
    }

    /**
     * Touches the real folder, changing its modification stamp for every handle that refers to it.
     */
    public void touch(IProgressMonitor iProgressMonitor) throws CoreException {
      myDelegate.touch(iProgressMonitor);
    }
  }
}
