package jetbrains.teamcity.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.buildServer.serverProxy.ProxyFactory;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.buildServer.serverSide.WebLinks;
import jetbrains.buildServer.tests.TestInfo;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.TCStreamUtil;
import jetbrains.buildServer.vcs.VcsModification;
import jetbrains.buildServer.xmlrpc.RemoteCallException;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.util.Finder;
import jetbrains.teamcity.core.util.UrlHolder;

import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.core.internal.resources.mapping.SimpleResourceMapping;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.ui.synchronize.ISynchronizeModelElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Util {

  /**
   * Time to consider as timeout.
   */
  private static final int SOCKET_TIMEOUT = 1000 * 60 * 5;

  /**
   * Message to show as timeout.
   */
  private static final String SOCKET_TIMEOUT_MESSAGE = "The server \"%s\" did not respond within timeout(%s sec)"; //$NON-NLS-1$

  /**
   * Map of event types to images.
   */
  public static final Map<EventType, Image> EVENT_TO_IMAGE_MAP = new HashMap<EventType, Image>();

  private static final IResource[] NO_RESOURCES = new IResource[0];

  /**
   * Build http url by id of the build.
   *
   * @param b build, not <code>null</code>
   * @return string representing link to the URL, not <code>null</code>.
   */
  public static @NotNull
  String getBuildUrl(@NotNull final Build b) {
    final WebLinks webLinks = new WebLinks(new UrlHolder(Activator.getDefault().getSnapshot().getServerFacade().getServerUrl()));
    final String viewResultsUrl = webLinks.getViewResultsUrl(b);
    assert viewResultsUrl != null;
    return viewResultsUrl;
  }

  /**
   * Make url to the build type.
   *
   * @param bt build type
   * @return url to the build type, not <code>null</code>.
   */
  public static @NotNull
  String getBuildTypeUrl(@NotNull final BuildType bt) {
    final WebLinks webLinks = new WebLinks(new UrlHolder(Activator.getDefault().getSnapshot().getServerFacade().getServerUrl()));
    final String url = webLinks.getConfigurationHomePageUrl(bt);
    assert url != null;
    return url;
  }

  /**
   * Make by id of test name and id of project url for details of test.
   *
   * @param projectId project id
   * @param testNameId test id
   * @return string representing url of test details, not null.
   */
  public static @NotNull
  String getTestDetailUrl(@NotNull final String projectId, final long testNameId) {
    final String detailsUrl = new WebLinks(new UrlHolder(Activator.getDefault().getSnapshot().getServerFacade().getServerUrl())).getTestDetailsUrl(projectId, testNameId);
    assert detailsUrl != null;
    return detailsUrl;
  }

  /**
   * Make URL with details of the change set.
   *
   * @param mod modification, not <code>null</code>
   * @return url to details of the changeset, not <code>null</code>.
   */
  @NotNull
  public static String getChangeUrl(@NotNull final UserChangeInfo mod) {
    // normalizeUrl supplies the slash before the page name. A modification with id 42 gives
    // "...viewModification.html?modId=42&personal=false". This link uses the IDE server URL, while
    // the other link builders use the snapshot facade URL.
    String changeUrl = normalizeUrl(Activator.getDefault().getIDE().getServerURL());
    final VcsModification modification = mod.getModification();
    changeUrl += "viewModification.html?modId=" + modification.getId() + "&" + "personal=" + modification.isPersonal(); //$NON-NLS-1$ //$NON-NLS-2$
    assert changeUrl != null;
    return changeUrl;
  }

  /**
   * Read failed test messages and make them as text.
   *
   * @param b a build, not null
   * @param frameSize size of frame for failed test
   * @return messages, not null
   */
  @NotNull
  public static String getFailedTestsDescription(@NotNull Build b, final int frameSize) {
    // At most frameSize tests are listed after the status text, followed by one "..." line if more
    // were returned. A frameSize of 0 or below lists none.
    final List<TestInfo> allFailedTestMessages = b.getTestMessages(0, 300);
    StringBuilder result = new StringBuilder(b.getStatusDescriptor().getText()).append("\n"); //$NON-NLS-1$
    int counter = 0;
    for (TestInfo info : allFailedTestMessages) {
      if (counter < frameSize) {
        result.append("\n").append(info.getName()).append("(").append(info.getStacktraceMessage()).append(")");//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        ++counter;
      } else {
        result.append("\n...");//$NON-NLS-1$
        break;
      }
    }
    final String description = result.toString();
    assert description != null;
    return description;
  }

  /**
   * Read compilation message in the log.
   *
   * @param b a build, not null
   * @param frameSize number of log messages to show before the error message
   * @return messages, not null
   */
  @NotNull
  public static String getCompilationErrorDescription(@NotNull Build b, final int frameSize) {
    final List<String> allMessages = b.getLogMessages(0, -1);
    int errorMessageStringIndex = -1;
    int counter = 0;
    for (String message : allMessages) {
      String lowCaseMessage = message.toLowerCase().trim();
      // A match is a case-insensitive substring, so any log line mentioning "failed" or "failure"
      // counts, not only compiler output.
      if (lowCaseMessage.contains("failure") || lowCaseMessage.contains("failed")) { //$NON-NLS-1$ //$NON-NLS-2$
        errorMessageStringIndex = counter;
        break;
      }
      counter++;
    }
    // The loop stops with counter equal to the index of the first match, so this equality means a
    // match was found. Without a match, counter ends at the list size and the index stays -1, so
    // the two never meet; an empty log also falls to the "no error" message.
    if (errorMessageStringIndex == counter) {
      // The window holds up to frameSize messages before the match plus the match itself. For a
      // match at index 10 with frameSize 3 it is subList(7, 11), messages 7 to 10; a match at or
      // before index frameSize starts the window at 0.
      final List<String> partialMessages = allMessages.subList(errorMessageStringIndex > frameSize ? errorMessageStringIndex - frameSize : 0, errorMessageStringIndex + 1);
      final StringBuilder result = new StringBuilder("...\n"); //$NON-NLS-1$
      for (String message : partialMessages) {
        result.append(message).append("\n");//$NON-NLS-1$
      }
      result.append("...");//$NON-NLS-1$
      final String data = result.toString();
      assert data != null;
      return data;
    } else {
      final String message = Messages.getString("Util.no.error.message.found"); //$NON-NLS-1$
      assert message != null;
      return message;
    }
  }

  /**
   * Get status image by the build.
   *
   * @param b build, not <code>null</code>
   * @return base status image or <code>null</code>.
   */
  @Nullable
  public static Image getStatusImage(@NotNull final Build b) {
    // Only personal builds get an image; all other builds return null. A cancelled build is
    // checked before the pending case, and a build without a start date counts as pending.
    if (b.isPersonal()) {
      if (b.isFinished() && (null == b.getCanceledInfo())) {
        final Status status = b.getBuildStatus();
        if (Status.ERROR.equals(status) || Status.FAILURE.equals(status)) {
          return SharedImages.getImageByPath("icons/tc/Personal_Build_failed.png"); //$NON-NLS-1$
        } else if (Status.NORMAL.equals(status)) {
          return SharedImages.getImageByPath("icons/tc/Personal_Build_succeed.png"); //$NON-NLS-1$
        } else if (Status.WARNING.equals(status)) {
          return SharedImages.getImageByPath("icons/tc/Personal_Build_succeed_warning.png"); //$NON-NLS-1$
        }
      } else if (null != b.getCanceledInfo()) {
        return SharedImages.getImageByPath("icons/tc/Personal_Build_cancelled.png"); //$NON-NLS-1$
      } else if (null == b.getStartDate()) {
        return SharedImages.getImageByPath("icons/tc/Personal_Build_pending.png"); //$NON-NLS-1$
      }
      // build in progress
      return SharedImages.getImageByPath("icons/tc/Personal_Build_running1.png"); //$NON-NLS-1$
    }
    return null;
  }

  /**
   * Initialize event to image map.
   */
  private static void checkImagesMapInitialized() {
    // Emptiness of the map serves as the initialised flag, so images are loaded on the first
    // getEventImage call. Entries must not be removed one by one, or the map would never be filled
    // again.
    if (!EVENT_TO_IMAGE_MAP.isEmpty()) {
      // already initialized
      return;
    }

    EVENT_TO_IMAGE_MAP.put(EventType.RESPONSIBILITY_CHANGES, SharedImages.getImageByPath("icons/tc/resp.png")); //$NON-NLS-1$
    EVENT_TO_IMAGE_MAP.put(EventType.BUILD_SUCCESSFUL, SharedImages.getImageByPath("icons/tc/Build_succeed.png")); //$NON-NLS-1$
    EVENT_TO_IMAGE_MAP.put(EventType.BUILD_FAILED, SharedImages.getImageByPath("icons/tc/Build_failed.png")); //$NON-NLS-1$
    EVENT_TO_IMAGE_MAP.put(EventType.BUILD_FAILING, SharedImages.getImageByPath("icons/tc/running_red.gif")); //$NON-NLS-1$
    EVENT_TO_IMAGE_MAP.put(EventType.BUILD_STARTED, SharedImages.getImageByPath("icons/tc/running_green.gif")); //$NON-NLS-1$
  }

  /**
   * Get image of build notification event.
   *
   * @param eventType event type
   * @return image for menu, or <code>null</code>.
   */
  public static @Nullable
  Image getEventImage(final @Nullable EventType eventType) {
    checkImagesMapInitialized();
    // A null or unmapped event type yields null; HashMap accepts the null key.
    return EVENT_TO_IMAGE_MAP.get(eventType);
  }

  /**
   * Find and return name of configuration depending on build type id.
   *
   * @param message a notification message, not <code>null</code>
   *
   * @return configuration name or <code>null</code> if configuration is not found.
   */
  public static @Nullable
  String getEventConfigurationName(@NotNull final NotificationMessage message) {
    final BuildType configuration = Finder.findBuildTypeById(Activator.getDefault().getSnapshot(), message.getBuildTypeId());
    return configuration != null ? configuration.getName() : null;
  }

  /**
   * Make unwrapped text.
   *
   * @param text text to unwrap
   * @param limit limit
   * @return unwrapped string
   */
  @NotNull
  public static String unwrap(@NotNull final String text, final int limit) {
    // Each \n and \r becomes one backslash, then pairs of backslashes collapse to one, so "a\r\nb"
    // ends up as a, one backslash, b. Backslash pairs already in the text collapse the same way.
    final String replace = text.replace("\n", "\\").replace("\r", "\\").replace("\\\\", "\\");
    // limit counts characters before the "..." suffix, so a truncated result is limit + 3 long. A
    // negative limit always takes this branch and substring throws
    // StringIndexOutOfBoundsException.
    if (limit < replace.length()) {
      final String truncated = replace.substring(0, limit) + "...";
      assert truncated != null;
      return truncated;
    }
    assert replace != null;
    return replace;
  }

  /**
   * Make status by exception.
   *
   * @param status status of creating, must be in range of {@link IStatus}constant.
   * @param e exception to create status, not null
   * @return a status, not null
   */
  @NotNull
  public static IStatus createStatus(final int status, @NotNull final Throwable e) {
    // The same value serves as both severity and status code.
    final org.eclipse.core.runtime.Status result = new org.eclipse.core.runtime.Status(status, "jetbrains.teamcity.core", status, e.getLocalizedMessage(), e); //$NON-NLS-1$
    assert result != null;
    return result;
  }

  /**
   * Make status by exception.
   *
   * @param e exception to create status, not null
   * @return a status, not null
   */
  @NotNull
  public static IStatus createStatus(@NotNull final Throwable e) {
    // A CoreException reuses its own status. Every other throwable gets a new ERROR status, and
    // that constructor never yields null. The IllegalStateException is therefore reached only for
    // a CoreException whose status is null.
    if (e instanceof CoreException) {
      final IStatus status = ((CoreException) e).getStatus();
      if (null != status) {
        return status;
      }
    } else {
      final org.eclipse.core.runtime.Status result = new org.eclipse.core.runtime.Status(IStatus.ERROR, "jetbrains.teamcity.core", IStatus.ERROR, e.getLocalizedMessage(), e); //$NON-NLS-1$
      if (null != result) {
        return result;
      }
    }
    throw new IllegalStateException("No status"); //$NON-NLS-1$
  }

  /**
   * Make a status object by description.
   *
   * @param severity severity to create status
   * @param message initial message, not null
   * @return configured status object with the plugin id
   */
  @NotNull
  public static IStatus createStatus(final int severity, @NotNull final String message) {
    final org.eclipse.core.runtime.Status result = new org.eclipse.core.runtime.Status(severity, "jetbrains.teamcity.core", severity, message, null); //$NON-NLS-1$
    assert result != null;
    return result;
  }

  /**
   * Make a status object from message and collection of errors.s
   *
   * @param description message to make status, not null
   * @param exceptions collection of all exceptions required, not null
   * @return a status object depending on exceptions provided. If no exceptions will be provided
   * resulting status will be successful.
   */
  public static @NotNull
  IStatus createStatus(@NotNull final String description, @NotNull final Collection<Throwable> exceptions) {
    // The MultiStatus starts at OK with code 0, and each added child raises its severity to the
    // worst child's. An empty collection therefore yields an OK status.
    final MultiStatus result = new MultiStatus("jetbrains.teamcity.core", 0, description, null); //$NON-NLS-1$

    for (Throwable throwable : exceptions) {
      result.add(createStatus(throwable));
    }

    assert result != null;
    return result;
  }

  /**
   * Get list of paths from files.
   *
   * @param files file to process, not null
   * @return paths, not null
   */
  public static @NotNull
  String[] getPaths(final @NotNull File[] files) {
    final List<String> paths = new ArrayList<String>(files.length);
    for (File f : files) {
      paths.add(f.getAbsolutePath());
    }
    final String[] pathArray = paths.toArray(new String[paths.size()]);
    assert pathArray != null;
    return pathArray;
  }

  /**
   * Get list of paths from files.
   *
   * @param files file to process, not <code>null</code>
   * @return paths, not <code>null</code>.
   */
  public static @NotNull
  List<String> getPaths(final @NotNull List<File> files) {
    final List<String> paths = new ArrayList<String>(files.size());
    for (File f : files) {
      paths.add(f.getAbsolutePath());
    }
    assert paths != null;
    return paths;
  }

  /**
   * Find resources for paths.
   *
   * @param paths paths to find resources, not <code>null</code>
   * @param monitor progress to indicate status, may be <code>null</code>
   *
   * @return set of resources, if no resources found for any path - the resulting array will be empty
   * but not a <code>null</code>.
   *
   * @exception CoreException if core operation failed.
   */
  @NotNull
  public static IResource[] findResources(@NotNull final String[] paths, final @Nullable IProgressMonitor monitor) throws CoreException {
    // The set drops resources found through several paths, so the order of the result does not
    // follow the order of paths.
    final HashSet<IResource> out = new HashSet<IResource>(paths.length);
    for (String path : paths) {
      // Separators are normalised first so paths from the server with mixed slashes parse.
      final IPath location = Path.fromOSString(toNativePath(path));
      final File file = location.toFile().getAbsoluteFile();
      if (file.exists()) {
        if (file.isDirectory()) {
          // One location can map to several workspace resources, for example through nested
          // projects or linked resources, so all of them are added.
          final IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(location);
          if (null != containers) {
            out.addAll(Arrays.asList(containers));
          }
        } else {
          final IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(location);
          if (null != files) {
            out.addAll(Arrays.asList(files));
          }
        }
      } else {
        // resource can be found by path only
        final IResource member = findMember(location);
        if (null != member) {
          out.add(member);
        } else {
          final IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(location);
          if (null != files) {
            out.addAll(Arrays.asList(files));
          }
        }
      }
    }
    final IResource[] resources = out.toArray(new IResource[out.size()]);
    assert resources != null;
    return resources;
  }


  /**
   * Find member resource for path.
   *
   * @param file path to search, not <code>null</code>
   * @return result of {@link #findMember(IPath)}, maybe <code>null</code>
   * if resource is out of workspace.
   */
  public static @Nullable
  IResource findMember(@NotNull final File file) {
    return findMember(Path.fromOSString(file.getAbsolutePath()));
  }


  /**
   * Find member resource for path.
   *
   * @param location location to search, not <code>null</code>
   * @return result of {@link #findMember(IPath)}, maybe <code>null</code>
   * if resource is out of workspace.
   */
  public static @Nullable
  IResource findMember(@NotNull final String location) {
    return findMember(Path.fromOSString(toNativePath(location)));
  }

  /**
   * Find member resource for path.
   *
   * @param path path to search, not <code>null</code>
   * @return <code>null</code> if member is not found. If several member
   * are found, first one is returned.If there are no project in workspace,
   * result will be same as result of
   * {@link org.eclipse.core.resources.IWorkspaceRoot#findMember(IPath)}.
   */
  public static @Nullable
  IResource findMember(@NotNull final IPath path) {
    // A workspace-relative path whose first segment is a project name is tried first. Each project
    // is then asked with the path relative to it, and the first hit in getProjects() order wins.
    assert null != path;
    final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    IResource member = workspaceRoot.findMember(path);
    if (null != member) {
      return member;
    }
    for (IProject prj : workspaceRoot.getProjects()) {
      member = prj.findMember(path);
      if (null != member) {
        return member;
      }
    }
    return null;
  }

  /**
   * For the list of locations provide a list of file resources.
   *
   * @param paths paths exported by {@link #getPaths(List)}.
   * @param monitor progress to indicate status
   *
   * @exception CoreException if core operation failed.
   * @return list of resources for the path.
   *
   * @see #findFiles(String[], IProgressMonitor)
   */
  public static @NotNull
  Collection<IFile> findFiles(@NotNull Collection<String> paths, final @Nullable IProgressMonitor monitor) throws CoreException {
    // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
    // UnsupportedOperationException.
    final List list = Arrays.asList(findFiles(paths.toArray(new String[paths.size()]), monitor));
    assert list != null;
    return list;
  }

  /**
   * For the list of locations provide a list of file resources.
   *
   * @param paths paths exported by {@link #getPaths(List)}.
   * @param monitor progress to indicate status
   *
   * @return a set of files corresponding to locations. In case when location is set to
   * a directory - files are not added to result set.
   *
   * @exception CoreException if core operation failed.
   */
  public static @NotNull
  IFile[] findFiles(@NotNull final String[] paths, final @Nullable IProgressMonitor monitor) throws CoreException {
    final HashSet<String> projects = new HashSet<String>();
    for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      projects.add(prj.getName());
    }
    // A null monitor is replaced so the visitor below can always call isCanceled().
    final IProgressMonitor innerMonitor = ((null == monitor) ? new NullProgressMonitor() : monitor);

    final LinkedList<IFile> files = new LinkedList<IFile>();

    for (String path : paths) {
      // hm, path from VCS may be invalid for Eclipse file system
      final String nativePath = toNativePath(path);
      final File javaIOFile = new File(nativePath);
      // Directories are skipped entirely, even when they exist.
      if (!javaIOFile.isDirectory()) {
        if (javaIOFile.exists()) {
          // a file can exist, but not connected to the projects configured in Eclipse
          final IPath iPath = Path.fromOSString(javaIOFile.getAbsolutePath());
          // This is null when the file lies outside every project, and then nothing is added for
          // this path.
          final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(iPath);
          if (null != file) {
            files.add(file);
          }
        } else {
          // try find by path
          final IFile[] equalFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(Path.fromOSString(path));
          if (null != equalFiles && equalFiles.length > 0) {
            files.addAll(Arrays.asList(equalFiles));
          } else {
            // hm, path from VCS may be invalid for Eclipse file system
            final IPath lastAbsolutePath = Path.fromOSString(getLastAbsoluteSegment(nativePath));
            final int segmentCount = lastAbsolutePath.segmentCount();
            // This visits the whole workspace. Root, projects and folders return true so the walk
            // descends, and files return false because they have no children. Every file whose
            // location ends with the same segments is added, so one path can yield several files.
            // A cancelled monitor stops further descent, and a CoreException from accept
            // propagates to the caller.
            ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {
              public boolean visit(final IResource resource)  {
                if (innerMonitor.isCanceled()) {
                  return false;
                }
                if (IResource.PROJECT == resource.getType()) {
                  return true;
                }
                if (IResource.FOLDER == resource.getType()) {
                  return true;
                }
                if (IResource.ROOT == resource.getType()) {
                  return true;
                }
                final IPath currentPath = resource.getRawLocation();
                if (compareLastSegments(currentPath, lastAbsolutePath, segmentCount) && resource.exists()) {
                  files.add((IFile) resource);
                  return false;
                }
                return false;
              }
            });
          }
        }
      }
    }
    final IFile[] resultFiles = files.toArray(new IFile[files.size()]);
    assert resultFiles != null;
    return resultFiles;
  }

  /**
   * Trim paths according to available projects.
   *
   * @param availableProjects projects names to match, not <code>null</code>
   * @param paths paths to trim, not <code>null</code>.
   * @return for every path the part starting from the first segment that is the name
   * of a project from the list. For example: <i>root/TeamCity/Server</i> is trimmed to
   * <i>TeamCity/Server</i> if <i>TeamCity</i> is the name of project from the list.
   * Returned array is not null. If no paths can be located in the list of projects,
   * the untrimmed paths are returned.
   *
   * @see #findMember(String)
   */
  @NotNull
  public static String[] trimToProjects(@NotNull final Collection<String> availableProjects, @NotNull final String[] paths) {
    final ArrayList<String> trimmed = new ArrayList<String>();
    for (String path : paths) {
      // Matching is case-sensitive against whole segments, and the first project name found wins.
      // For "a/P/c/P/d" with project P the result is "P/c/P/d". If the project is already the
      // first segment, removeFirstSegments(0) keeps the path absolute.
      IPath ipath = Path.fromPortableString(path).setDevice(""); //$NON-NLS-1$
      boolean trimmedFound = false;
      for (int i = 0; i < ipath.segmentCount(); i++) {
        final String segment = ipath.segments()[i];
        if (availableProjects.contains(segment)) {
          trimmedFound = true;
          trimmed.add(ipath.removeFirstSegments(i).toPortableString());
          break;
        }
      }
      // Unmatched paths are returned exactly as given, not the reparsed IPath, so the result
      // always has one entry per input path, in the same order.
      if (!trimmedFound) {
        trimmed.add(path);
      }
    }
    final String[] trimmedPaths = trimmed.toArray(new String[trimmed.size()]);
    assert trimmedPaths != null;
    return trimmedPaths;
  }

  /**
   * Convert portable path to native path.
   *
   * @param path string path received from server, not <code>null</code>
   * @return not <code>null</code> converted path.
   */
  public static @NotNull
  String toNativePath(final @NotNull String path) {
    // Both slash kinds are split so mixed server paths come out with File.separator only;
    // "src\main/A.java" becomes "src/main/A.java" on a / platform. A leading separator survives as
    // an empty first segment, and doubled separators stay doubled. String.split drops trailing
    // empty strings, so a trailing separator is lost.
    final String[] segments = path.split("[\\\\/]"); //$NON-NLS-1$
    final StringBuilder buffer = new StringBuilder();
    String separator = ""; //$NON-NLS-1$
    for (String segment : segments) {
      buffer.append(separator).append(segment);
      separator = File.separator;
    }
    final String nativePath = buffer.toString();
    assert nativePath != null;
    return nativePath;
  }

  /**
   * Get the part of the path following the last relative entry
   * ("." followed by separator). If there is no such entry, the path is returned as is.
   *
   * @param absolutePath path to make last part, not <code>null</code>
   * @return string absolute segment, not <code>null</code>
   */
  @NotNull
  public static String getLastAbsoluteSegment(@NotNull final String absolutePath) {
    String path = absolutePath;
    // The cut starts after the last "." followed by File.separator, and +2 skips both because the
    // separator is one character. With / as separator, "../../src/A.java" gives "src/A.java". The
    // match is textual: a directory name ending in a dot also counts.
    final int lastInd = path.lastIndexOf("." + File.separator); //$NON-NLS-1$
    if (-1 != lastInd) {
      path = path.substring(lastInd + 2, path.length());
    }
    assert path != null;
    return path;
  }

  /**
   * Compare last segments of paths.
   *
   * @param path1 path to compare, not <code>null</code>
   * @param path2 path to compare, not <code>null</code>
   * @param lastSegmentCount segment count to compare, positive
   * @return true if and only if last <code>lastSegmentCount</code> segments
   * of two path are equals objects one by one.
   */
  public static boolean compareLastSegments(@NotNull final IPath path1, @NotNull final IPath path2, final int lastSegmentCount) {
    // Both paths need at least lastSegmentCount segments, and segments are compared from the end
    // with case-sensitive equals. For "/w/p/src/A.java" and "src/A.java" a count of 2 gives true
    // and 3 gives false. A count of 0 always gives true.
    final int firstSegmentCount = path1.segmentCount();
    final int secondSegmentCount = path2.segmentCount();

    if (firstSegmentCount >= lastSegmentCount && secondSegmentCount >= lastSegmentCount) {
      for (int i = 0; i < lastSegmentCount; ++i) {
        final String firstSegment = path1.segment(firstSegmentCount - i - 1);
        final String secondSegment = path2.segment(secondSegmentCount - i - 1);
        if (!firstSegment.equals(secondSegment)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }


  /**
   * Update readonly status for selected resources.
   *
   * @param baseResources affected resources, not <code>null</code>
   * @param setReadonly new status for readonly
   * @param monitor progress to use, not <code>null</code>
   *
   * @return set of modified resources, maybe empty set, not <code>null</code>.
   * Changing of this set does not make any action on the workspace resources.
   */
  public static Collection<IResource> setReadonly(
    @NotNull final Collection<? extends IResource> baseResources,
    final boolean setReadonly,
    @SuppressWarnings("unused") @NotNull final IProgressMonitor monitor) {
    // Resources without attributes are skipped. A resource is recorded once its flag differed,
    // even if writing the new attributes failed.
    final HashSet<IResource> changed = new HashSet<IResource>();
    for (IResource resource : baseResources) {
      final ResourceAttributes resourceAttributes = resource.getResourceAttributes();
      if (null != resourceAttributes) {
        if (resourceAttributes.isReadOnly() != setReadonly) {
          resourceAttributes.setReadOnly(setReadonly);
          try {
            resource.setResourceAttributes(resourceAttributes);
          } catch (CoreException ignored) {
            // must not be affected
          }
          changed.add(resource);
        }
      }
    }
    return changed;
  }

  /**
   * Get update site for server URL.
   *
   * @param serverURL server URL, not <code>null</code>
   * @return update site URI, not <code>null</code>.
   *
   * @exception URISyntaxException if update site cannot be created.
   */
  public static URI getUpdateSite(@NotNull final String serverURL) throws URISyntaxException {
    // normalizeUrl guarantees the trailing slash, so "srv" becomes "srv/update/eclipse/".
    return new URI(normalizeUrl(serverURL) + "update/eclipse/"); //$NON-NLS-1$
  }

  /**
   * Get update site for server URL.
   *
   * @param serverURL server URL, not <code>null</code>
   * @return update site URL, not <code>null</code>.
   *
   * @exception MalformedURLException if update site cannot be created.
   */
  public static URL getUpdateSiteURL(@NotNull final String serverURL) throws MalformedURLException {
    return new URL(normalizeUrl(serverURL) + "update/eclipse/"); //$NON-NLS-1$
  }


  /**
   * Make normalized url.
   *
   * @param url url to normalize
   * @return url as supposed by server client, not <code>null</code>.
   */
  @NotNull
  public static String normalizeUrl(@Nullable final String url) {
    // String.valueOf turns null into "null", so a null url gives "null/". The trim comes first so
    // trailing blanks do not hide an existing slash, and at most one slash is appended.
    String u = String.valueOf(url);
    u = u.trim();
    u = (u.endsWith("/") ? u : u + "/");
    final String result = u;
    assert result != null;
    return result;
  }

  /**
   * Get plugin's build number.
   *
   * @return string representation of build number
   */
  public static String getPluginBuildNumber() {
    String bundleNumber = Activator.getDefault().getBundle().getHeaders().get("Bundle-Version"); //$NON-NLS-1$
    if (null != bundleNumber) {
      final String[] tokens = bundleNumber.split("\\.");
      if (tokens.length > 3) {
        return tokens[3];
      }
    }
    return Messages.getString("Util.unknown.build.number"); //$NON-NLS-1$
  }

  /**
   * Determines whether build has failed tests.
   *
   * @param build build to inspect, not <code>null</code>.
   * @return <code>true</code> if build has failed tests and <code>false</code> otherwise.
   */
  public static boolean hasFailedTests(final Build build) {
    // This relies on the status text. A FAILURE whose text lacks "Tests failed:" exactly as
    // written, or any ERROR status, gives false.
    return Status.FAILURE.equals(build.getBuildStatus()) && build.getStatusDescriptor().getText().contains("Tests failed:");//$NON-NLS-1$
  }

  /**
   * Make map of projects indexed by project ID.
   *
   * @return projects map, not <code>null</code>
   */
  public static @NotNull
  Map<String, BuildProject> getProjectsMap() {
    // If two projects share an id, the later one replaces the earlier.
    final Collection<BuildProject> projects = Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().getProjects();
    final Map<String, BuildProject> projectsMap = new HashMap<String, BuildProject>();
    for (BuildProject buildProject : projects) {
      projectsMap.put(buildProject.getProjectId(), buildProject);
    }
    assert projectsMap != null;
    return projectsMap;
  }

  /**
   * Request for server for configuration that are suitable for commit to selected
   * list of resources. The list of configurations is split by project for easy
   * display. If no configuration can be found, the result is empty map.
   *
   * @param resources paths to ask for availability, not <code>null</code>
   * @param monitor progress to use or <code>null</code>
   * @return list of configuration in the projects. Resulting map does not
   * guaranteed to contain set of exactly mapped configuration.
   *
   * @exception SocketTimeoutException is a timeout to get an update is reached
   */
  public static @NotNull
  Map<BuildProject, Collection<BuildType>> getApplicableConfigurations(@NotNull final Collection<String> resources, final @Nullable IProgressMonitor monitor) throws SocketTimeoutException {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Asking Applicable Configurations for %d resources", resources.size())); //$NON-NLS-1$ //$NON-NLS-2$
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("Asking Applicable Configurations for %s", resources)); //$NON-NLS-1$ //$NON-NLS-2$
    // An empty request returns before any server call. That map is immutable, unlike the TreeMap
    // returned on other paths.
    if (resources.isEmpty()) {
      assert Collections.emptyMap() != null;
      return Collections.emptyMap();
    }


    final String serverURL = Activator.getDefault().getIDE().getServerURL().trim();
    final TeamCitySnapshot snapshot = Activator.getDefault().getSnapshot();
    final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/teamcity", "Util.getApplicableConfigurations"); //$NON-NLS-1$ //$NON-NLS-2$

    // TreeMap and the TreeSet below use natural ordering. BuildProject and BuildType must
    // therefore be Comparable, or put and add throw ClassCastException, and results come sorted by
    // that order.
    final Map<BuildProject, Collection<BuildType>> result = new TreeMap<BuildProject, Collection<BuildType>>();
    final IProgressMonitor progress = null == monitor ? new NullProgressMonitor() : monitor;
    // check for cancelation first time
    if (progress.isCanceled()) {
      assert result != null;
      return result;
    }
    progress.beginTask(null, 100 * 5);
    progress.subTask(MessageFormat.format(Messages.getString("Util.query.server.step.name"), serverURL)); //$NON-NLS-1$
    final Debug.TimestampMarker facadeMarker = fullMarker.createChild();
    try {
      final long startTime = System.currentTimeMillis();
      // Two remote calls are made: the ids of suitable configurations, then a summary used to
      // resolve those ids into BuildType objects.
      final Collection<String> typeIDs = snapshot.getServerFacade().getSuitableConfigurationIds(resources);
      facadeMarker.report(MessageFormat.format("{0} found configuration(s)", typeIDs.size())); //$NON-NLS-1$
      final TeamServerSummary summary = downloadSummary(resources, progress);
      facadeMarker.report(String.format("TeamServerSummary for %d resource(s) downloaded", resources.size())); //$NON-NLS-1$
      // The elapsed time covers both remote calls together. If they took more than SOCKET_TIMEOUT
      // (300000 ms, five minutes), a SocketTimeoutException is thrown even though both calls
      // returned, and the gathered data is discarded.
      detectTimeout(serverURL, System.currentTimeMillis() - startTime);
      progress.worked(100);
      // Projects are looked up in the snapshot's current summary, not in the summary just
      // downloaded. A configuration whose project is missing there is left out of the result.
      final Map<String, BuildProject> projectsMap = getProjectsMap();
      final Debug.TimestampMarker checkingConfigurationMarker = fullMarker.createChild();
      {
        progress.beginTask(null, 100 * typeIDs.size());
        for (String id : typeIDs) {
          progress.subTask(MessageFormat.format(Messages.getString("Util.loading.configuration.step.name"), id)); //$NON-NLS-1$
          final BuildType type = summary.findConfigurationById(id);
          // Ids the downloaded summary does not know are skipped and report no progress; the
          // finally below reports progress only for found types.
          if (null != type) {
            try {
              final String projectID = type.getProjectId();
              final BuildProject project = projectsMap.get(projectID);
              if (null != project) {
                if (!result.containsKey(project)) {
                  result.put(project, new TreeSet<BuildType>());
                }
                result.get(project).add(type);
              }
            } finally {
              progress.worked(100);
            }
          }
        }
        checkingConfigurationMarker.report(String.format("%d checked configuration(s), %d accepted", typeIDs.size(), result.size())); //$NON-NLS-1$
      }
      progress.subTask(""); //$NON-NLS-1$
      fullMarker.report("Summary"); //$NON-NLS-1$
    } catch (RemoteCallException e) {
      // The remote layer wraps socket timeouts, so the root cause is checked. A timeout is
      // rethrown with the fixed 300 sec text and the original chained as its cause. Any other
      // RemoteCallException is rethrown as is, which compiles only because it is unchecked; the
      // method declares only SocketTimeoutException.
      final Throwable cause = com.jetbrains.teamcity.Util.getRootCause(e);
      if (cause instanceof SocketTimeoutException) {
        final SocketTimeoutException timeoutException = new SocketTimeoutException(String.format(SOCKET_TIMEOUT_MESSAGE, serverURL, SOCKET_TIMEOUT / 1000));
        timeoutException.initCause(e);
        throw timeoutException;
      } else {
        throw e;
      }
    }
    assert result != null;
    return result;
  }

  /**
   * Download summary from server.
   *
   * @param remoteIds ids of file to download summary for
   * @param monitor progress monitor
   * @return summary, not <code>null</code>
   */
  private static TeamServerSummary downloadSummary(@NotNull final Collection<String> remoteIds, @NotNull final IProgressMonitor monitor) {
    // The summary is requested for the snapshot's user through a proxy factory over the same
    // facade.
    final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
    final RemoteBuildServerFacade facade = snapshot.getServerFacade();
    return facade.getSummary(snapshot.getUser(), remoteIds, new ProxyFactory(facade));
  }

  /**
   * Make evaluation if time is over.
   *
   * @param serverURL current URL (is used for message details)
   * @param times times to evaluate timeout, positive value
   * @throws SocketTimeoutException when timeout has been detected
   */
  private static void detectTimeout(@NotNull final String serverURL, final long times) throws SocketTimeoutException {
    // The comparison is strict, so exactly 300000 ms is still accepted. The message shows the
    // limit in whole seconds, 300000 / 1000 = 300.
    if (SOCKET_TIMEOUT < times) {
      throw new SocketTimeoutException(String.format(SOCKET_TIMEOUT_MESSAGE, serverURL, SOCKET_TIMEOUT / 1000));
    }
  }

  /**
   * Make resources mapped with projects.
   *
   * @param selectedResources resources paths and/or files, not null
   * @param <T> type of resource
   * @return mapped resources, not <code>null</code>
   */
  public static @NotNull
  <T extends IResource> Map<IProject, Collection<T>> getResourceMap(@NotNull final T[] selectedResources) {
    final Map<IProject, Collection<T>> result = getResourceMapByProjects(Arrays.asList(selectedResources));
    assert result != null;
    return result;
  }

  /**
   * Make resources (usually files) mapped by projects.
   *
   * @param resources selected resources, not null
   * @param <T> resource type
   * @return list of connected resources, not <code>null</code>
   */
  public static @NotNull
  <T extends IResource> Map<IProject, Collection<T>> getResourceMapByProjects(@NotNull final Collection<T> resources) {
    // Resources are grouped by getProject(). A project in the input creates its key with an empty
    // list and is not added to that list, and duplicate resources are kept. The workspace root has
    // no project, so it lands under the null key.
    final HashMap<IProject, Collection<T>> result = new HashMap<IProject, Collection<T>>();
    for (T resource : resources) {
      final IProject project = resource.getProject();
      Collection<T> list = result.get(project);
      if (null == list) {
        list = new ArrayList<T>();
        result.put(project, list);
      }
      if (!resource.equals(project)) {
        list.add(resource);
      }
    }
    assert result != null;
    return result;
  }

  /**
   * Make resources form list of mappings.
   *
   * @param mappings mapping to traverse, may be <code>null</code>
   * @return array of resources, maybe empty result or <code>null</code> if null grouping was received.
   * @exception CoreException if core exception happen
   */
  public static @Nullable
  IResource[] traverse(@Nullable final ResourceMapping[] mappings) throws CoreException {
    // Null in gives null out. Traversals use the local context, and the set removes resources
    // reached by several mappings.
    if (null == mappings) {
      return null;
    }
    final HashSet<IResource> out = new HashSet<IResource>();
    for (ResourceMapping mapping : mappings) {
      ResourceTraversal[] traversals = mapping.getTraversals(ResourceMappingContext.LOCAL_CONTEXT, Constants.NULL_PROGRESS_MONITOR);
      for (ResourceTraversal traversal : traversals) {
        out.addAll(Arrays.asList(traversal.getResources()));
      }
    }
    return out.toArray(new IResource[out.size()]);
  }

  /**
   * Collect mappings from selection. If no mappings are found - try to make mapping
   * using {@link #collectResources(org.eclipse.jface.viewers.IStructuredSelection, int)}
   * and transform every resource to synthetic mapping.
   *
   * @param selection selection from Eclipse, may be <code>null</code>
   * @param syncMode synchronization mode
   * @return collected resources, or <code>null</code>, if no resource
   * can be collected or parameter is <code>null</code>.
   */
  public static ResourceMapping[] collectMappings(final IStructuredSelection selection, final int syncMode) {
    // Null or empty selections give null rather than an empty array. Each element contributes its
    // own mapping, an adapted mapping, or one SimpleResourceMapping per collected resource. The
    // set removes mappings that are equal.
    if (null != selection && !selection.isEmpty()) {
      final HashSet<ResourceMapping> out = new HashSet<ResourceMapping>();
      for (Object element : selection.toArray()) {
        if (element instanceof ResourceMapping) {
          out.add((ResourceMapping) element);
        } else if (element instanceof IAdaptable && null != ((IAdaptable) element).getAdapter(ResourceMapping.class)) {
          out.add(((IAdaptable) element).getAdapter(ResourceMapping.class));
        } else {
          final IResource[] resources = collectResources(new StructuredSelection(element), syncMode);
          for (IResource res : resources) {
            //add synchronization mapping
            out.add(new SimpleResourceMapping(res));
          }
        }
      }
      return out.toArray(new ResourceMapping[out.size()]);
    }
    return null;
  }

  /**
   * Collect resources from selection.
   *
   * @param selection selection from Eclipse, may be <code>null</code>
   * @param syncMode synchronization mode
   * @return collected resources, not <code>null</code>.
   * @deprecated use file mapping instead
   */
  @Deprecated
  public static IResource[] collectResources(final @Nullable IStructuredSelection selection, int syncMode) {
    // The order of the checks matters. Adapter-derived resources win over the element itself.
    // Synchronize elements that wrap a file are taken directly. Other synchronize elements take
    // their own resource when syncMode is 0 and otherwise gather the files beneath them.
    // Unrecognised elements are dropped and duplicates are kept.
    if (null != selection && !selection.isEmpty()) {
      final Object[] elements = selection.toArray();
      final ArrayList<IResource> resources = new ArrayList<IResource>(elements.length);
      for (Object element : elements) {
        final Collection<IResource> adaptors = getAdaptedResources(element);
        if (null != adaptors && !adaptors.isEmpty()) {
          resources.addAll(adaptors);
        } else if (element instanceof IResource) {
          resources.add((IResource) element);
        } else if (element instanceof ISynchronizeModelElement && ((ISynchronizeModelElement) element).getResource() != null && ((ISynchronizeModelElement) element).getResource().getType() == IResource.FILE) {
          // optimization of file load
          resources.add(((ISynchronizeModelElement) element).getResource());
        } else if (element instanceof ISynchronizeModelElement) {
          // item selected - try to find resource in nested children
          if ((0 == syncMode) && null != ((ISynchronizeModelElement) element).getResource()) {
            resources.add(((ISynchronizeModelElement) element).getResource());
          } else {
            resources.addAll(collectFiles((ISynchronizeModelElement) element));
          }
        } else if (element instanceof ChangeSet) {
          // A change set is resolved by feeding its resources back through this method with the
          // same syncMode.
          resources.addAll(Arrays.asList(collectResources(new StructuredSelection(((ChangeSet) element).getResources()), syncMode)));
        }
      }
      return resources.toArray(new IResource[resources.size()]);
    } else {
      return NO_RESOURCES;
    }
  }

  /**
   * Collect files from selection.
   *
   * @param element model element
   * @return collected resources, not <code>null</code>.
   * @deprecated use file mapping
   */
  @Deprecated
  private static Collection<IFile> collectFiles(@NotNull final ISynchronizeModelElement element) {
    // Only folders are descended and only files are collected. Children that wrap projects or have
    // no resource are skipped. The set removes files reached twice.
    final HashSet<IFile> buffer = new HashSet<IFile>();
    for (IDiffElement diffElement : element.getChildren()) {
      if (diffElement instanceof ISynchronizeModelElement && ((ISynchronizeModelElement) diffElement).getResource() != null && ((ISynchronizeModelElement) diffElement).getResource().getType() == IResource.FOLDER) {
        buffer.addAll(collectFiles((ISynchronizeModelElement) diffElement));
      } else if (diffElement instanceof ISynchronizeModelElement && ((ISynchronizeModelElement) diffElement).getResource() != null && ((ISynchronizeModelElement) diffElement).getResource().getType() == IResource.FILE) {
        buffer.add((IFile) ((ISynchronizeModelElement) diffElement).getResource());
      }
    }
    return buffer;
  }

  /**
   * Exceptions from adapters or from the traversal are caught by SafeRunnable rather than
   * propagated, so one bad element cannot abort a whole selection. Whatever was added before the
   * failure is still returned. Only the first non-null of the IResource, ResourceMapping and
   * ChangeSet adapters is used.
   */
  private static Collection<IResource> getAdaptedResources(final Object element) {
    final HashSet<IResource> buffer = new HashSet<IResource>();
    SafeRunnable.run(new SafeRunnable() {
      public void run() throws Exception {
        if (element instanceof IAdaptable) {
          // get adaptor resource first
          IResource adaptor = ((IAdaptable) element).getAdapter(IResource.class);
          if (null != adaptor) {
            buffer.add(adaptor);
          } else {
            final ResourceMapping mapping = ((IAdaptable) element).getAdapter(ResourceMapping.class);
            if (null != mapping) {
              final IResource[] traverse = traverse(new ResourceMapping[]{mapping});
              if (null != traverse) {
                buffer.addAll(Arrays.asList(traverse));
              }
            } else {
              ChangeSet changeSet = ((IAdaptable) element).getAdapter(ChangeSet.class);
              if (changeSet != null) {
                buffer.addAll(Arrays.asList(changeSet.getResources()));
              }
            }
          }
        }
      }
    });
    return buffer;
  }

  /**
   * Working write long into byte array.
   *
   * @param b recipient of data
   * @param off offset to start writing
   * @param val value to write
   * @return recipient of data
   */
  public static byte[] putLong(final byte[] b, final int off, final long val) {
    // The value is stored big-endian in b[off] to b[off + 7], most significant byte first, the
    // same layout as DataOutputStream.writeLong. For example, 0x0102030405060708L becomes bytes 01
    // to 08. Because off + 7 is written first, a non-negative off that is too close to the end
    // fails before any byte is changed.
    b[off + 7] = (byte) (val >>> 0);
    b[off + 6] = (byte) (val >>> 8);
    b[off + 5] = (byte) (val >>> 16);
    b[off + 4] = (byte) (val >>> 24);
    b[off + 3] = (byte) (val >>> 32);
    b[off + 2] = (byte) (val >>> 40);
    b[off + 1] = (byte) (val >>> 48);
    b[off + 0] = (byte) (val >>> 56);
    return b;
  }

  /**
   * Get long from specified offset.
   *
   * @param b source of data
   * @param off offset to start reading
   *
   * @return long value
   */
  public static long getLong(final byte[] b, final int off) {
    // This is the inverse of putLong. The & 0xFFL masks stop sign extension of negative bytes, and
    // + works like | because the shifted bytes never overlap. A single 0x80 at b[off] with zeros
    // after it reads as Long.MIN_VALUE.
    return ((b[off + 7] & 0xFFL) << 0) +
      ((b[off + 6] & 0xFFL) << 8) +
      ((b[off + 5] & 0xFFL) << 16) +
      ((b[off + 4] & 0xFFL) << 24) +
      ((b[off + 3] & 0xFFL) << 32) +
      ((b[off + 2] & 0xFFL) << 40) +
      ((b[off + 1] & 0xFFL) << 48) +
      ((b[off + 0] & 0xFFL) << 56);
  }

  /**
   * Manage work with {@link org.eclipse.core.resources.IResource#getRawLocation() } and
   * {@link org.eclipse.core.resources.IResource#getLocation() }
   *
   * @param resource resource to get location, may be <code>null</code>
   * @return Path representing resource, or <code>null</code> if parameter is <code>null</code>.
   */
  @Nullable
  public static IPath getLocation(@Nullable final IResource resource) {
    // The raw location is preferred and getLocation() is the fallback. Both can be null, and then
    // null is returned.
    if (null != resource) {
      final IPath raw = resource.getRawLocation();
      if (raw != null) {
        return raw;
      }
      return resource.getLocation();
    } else {
      return null;
    }
  }

  /**
   * Get resources from info.
   *
   * @param infos list of infos, not <code>null</code>
   * @return list of resources, not <code>null</code>
   */
  public static @NotNull
  IResource[] getResources(@NotNull final SyncInfo[] infos) {
    // Infos for the same local resource collapse to one entry; the order of the result is not that
    // of infos.
    final HashSet<IResource> out = new HashSet<IResource>();
    for (SyncInfo info : infos) {
      out.add(info.getLocal());
    }
    final IResource[] resources = out.toArray(new IResource[out.size()]);
    assert resources != null;
    return resources;
  }

  /**
   * Cancel jobs, with some null-checks.
   *
   * @param jobs jobs to cancel
   */
  public static void cancelJobs(final @Nullable Job[] jobs) {
    if (null != jobs) {
      for (Job job : jobs) {
        job.cancel();
      }
    }
  }

  /**
   * Read bytes from input stream.
   * stream is closed at the end of operation.
   *
   * @param is stream to make input, not <code>null</code>
   * @return received bytes or <code>null</code> if IO failed to complete
   */
  public static @Nullable
  byte[] readBytes(@NotNull final InputStream is) {
    // The input is closed on every path. A read failure discards any partial data and returns
    // null.
    final InputStream bin = new BufferedInputStream(is);
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      TCStreamUtil.writeBinary(bin, bos);
    } catch (IOException ex) {
      return null;
    } finally {
      FileUtil.close(bin);
    }
    return bos.toByteArray();
  }

  /**
   * Write stream contents into file.
   *
   * @param file file to write to
   * @param in stream of content
   * @throws IOException if operation failed
   */
  public static void writeFile(final File file, final InputStream in) throws IOException {
    // An existing file is overwritten from its start, not appended to. Both streams, including the
    // caller's input, are closed when the copy ends or fails.
    if (!file.exists()) {
      file.createNewFile();
    }
    final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    try {
      FileUtil.copyStreams(in, out);
    } catch (IOException e) {
      throw e;
    } finally {
      FileUtil.close(in);
      FileUtil.close(out);
    }
  }

  /**
   * Load extensions for required extension point.
   *
   * @param pointName name of extension point, not <code>null</code>
   * @param classAttribute name of attribute, not <code>null</code>
   *
   * @return result set of created object. May be empty set or include partially created set of objects.
   */
  public static Collection<Object> loadExtension(final String pointName, String classAttribute) {
    // An extension that fails to instantiate is logged and skipped, so the result may be partial.
    // Objects that are equal collapse in the set.
    final HashSet<Object> out = new HashSet<Object>();
    final IExtensionRegistry reg = Platform.getExtensionRegistry();
    final IConfigurationElement[] extensions = reg.getConfigurationElementsFor(pointName);
    if (null != extensions) {
      for (IConfigurationElement ext : extensions) {
        try {
          out.add(ext.createExecutableExtension(classAttribute));
        } catch (CoreException e) {
          Activator.getDefault().getLog().log(e.getStatus());
        }
      }
    }
    return out;
  }

  /**
   * Get version of module.
   *
   * @param bundle bundle to get version, not <code>null</code>
   * @return 3-part version of module, not <code>null</code>.
   */
  @NotNull
  public static Version getBundleVersion(@NotNull final Bundle bundle) {
    try {
      // The header is split on dots and spaces and only the first three parts are used, so
      // "2.1.5.1234" gives 2.1.5. Fewer than three parts or non-numeric parts throw and are
      // caught, giving 0.0.0 with a debug log. A header that is missing or not a String gives
      // 0.0.0 without a log.
      final Object bundleVersionValue = bundle.getHeaders().get("Bundle-Version");

      if (bundleVersionValue instanceof String) {
        final String[] numbers = ((String) bundleVersionValue).split("[\\. ]");
        final Version version = new Version(new Integer(numbers[0]), new Integer(numbers[1]), new Integer(numbers[2]));
        assert version != null;
        return version;
      }
      final Version version = new Version(0, 0, 0);
      assert version != null;
      return version;
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e); //$NON-NLS-1$
      final Version version = new Version(0, 0, 0);
      assert version != null;
      return version;
    }
  }

  /**
   * Make files absolute where relative files are given.
   *
   * @param path current path to resolve parts, not <code>null</code>
   * @param files files to resolve, not <code>null</code>
   *
   * @return the collection of canonical names corresponding to provided parameters,
   * not <code>null</code>, never contains duplicates.
   * @exception IOException if one of resources is provided with
   * complex pattern and IO error occurs when calling {@link File#getCanonicalPath()}.
   */
  @NotNull
  public static Collection<String> makeAbsolute(@NotNull final File path, @NotNull String[] files) throws IOException {
    // Canonical paths resolve "." and ".." against path, so differently spelled names of one file
    // collapse into a single entry. For path /w, "a/../b" and "/w/b" both give "/w/b" when no
    // links are involved.
    final HashSet<String> resources = new HashSet<String>(files.length);
    for (String element : files) {
      final File file = new File(element);
      if (!file.isAbsolute()) {
        resources.add(new File(path, element).getCanonicalPath());
      } else {
        resources.add(file.getCanonicalPath());
      }
    }
    assert resources != null;
    return resources;
  }

  /**
   * Make a check if the resource is a
   * {@link org.eclipse.core.resources.IResource#FOLDER folder}
   * or {@link org.eclipse.core.resources.IResource#PROJECT project}.
   *
   * @param resource resource to test, not <code>null</code>
   * @return <code>true</code> means the resource is container.
   *
   */
  public static boolean isFolderOrProject(@NotNull IResource resource) {
    return resource.getType() == IResource.FOLDER || resource.getType() == IResource.PROJECT;
  }

  /**
   * Get grandparent.
   *
   * @param resource resource to make traversal
   * @return parent, may be <code>null</code>
   */
  public static @Nullable
  IContainer getGrandParent(@NotNull final IResource resource) {
    // Only an existing grandparent is returned; the parent's existence is not checked. For
    // /P/src/A.java this is P, and for /P/A.java it is the workspace root.
    final IContainer parent = resource.getParent();
    if (null == parent) {
      return null;
    }
    final IContainer folder = parent.getParent();
    if (null != folder) {
      if (folder.exists()) {
        return folder;
      }
    }
    return null;
  }

  /**
   * Get great-grandparent.
   *
   * @param resource resource to make traversal
   * @return parent, may be <code>null</code>
   */
  public static @Nullable
  IContainer getGrandGrandParent(@NotNull final IResource resource) {
    // For /P/a/b/C.java this gives P. Only an existing great-grandparent is returned.
    final IContainer parent = resource.getParent();
    if (null == parent) {
      return null;
    }
    final IContainer grandParent = parent.getParent();
    if (null == grandParent) {
      return null;
    }
    final IContainer grandGrandParent = grandParent.getParent();
    if (null != grandGrandParent) {
      if (grandGrandParent.exists()) {
        return grandGrandParent;
      }
    }
    return null;
  }

  /**
   * Check whether two streams equals as a content. Buffers read from both
   * streams are compared one-by-one. In case of difference
   * in content or in size - <code>false</code> is resulted.
   *
   * @param a first stream
   * @param b second stream
   *
   * @return <code>true</code> means both streams contains same bytes and are same in length.
   *
   * @exception IOException when IO error happened
   */
  public static boolean checkStreamsContentEquals(@NotNull final InputStream a, @NotNull final InputStream b) throws IOException {
    // The buffers are 10 KB each. Neither stream is closed, and both streams reaching end together
    // gives true.
    final byte[] bufferA = new byte[10240];
    final byte[] bufferB = new byte[10240];
    while (true) {
      final int countA = a.read(bufferA);
      final int countB = b.read(bufferB);
      if (countA != countB) {
        return false;
      } else if (countA == -1) {
        return true;
      }
      for (int i = 0; i < countA; ++i) {
        final byte byteA = bufferA[i];
        final byte byteB = bufferB[i];
        if (byteA != byteB) {
          return false;
        }
      }
    }
  }

}
