/*
 * Answers activation-server requests to open a workspace file at a line, show the tests of a
 * build, or take in a downloaded patch, sending each request's result back through its connection
 * as true or false. For a file, a user Job scans the workspace by file name in collectFiles and
 * narrows the hits by their trailing path segments; one hit is opened directly and several go
 * through a chooser dialog. Editor and dialog work is posted to the display thread with asyncExec.
 * For patches, accept hands a loader a thread-per-task scheduler plus the session credentials, and
 * consumePatch later parses the file in a background Job and notifies PatchesView listeners.
 */
package jetbrains.teamcity.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.activation.ActivatorBase;
import jetbrains.buildServer.activation.HttpActivationServer;
import jetbrains.buildServer.serverProxy.SessionXmlRpcTarget;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.actions.ViewTestsAction;
import jetbrains.teamcity.ui.views.PatchesView;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class Navigator extends ActivatorBase implements ActivatorBase.PatchConsumer {


  /**
   * Each scheduled action gets its own new thread named "Patch Loader", so concurrent loads run in
   * parallel without any pooling.
   */
  private static final TaskScheduler PATCH_LOADING_SCHEDULER = new TaskScheduler() {
    public void schedule(Runnable action) {
      new Thread(action, "Patch Loader").start();
    }
  };

  /**
   * Loading starts only for an authenticated session; otherwise the loader is dropped and nothing
   * is loaded. Passing this as the consumer is what routes the finished download back into
   * consumePatch.
   */
  protected void accept(PatchLoader loader) {
    TeamCitySnapshot snapshot = Activator.getDefault().getSnapshot();
    SessionXmlRpcTarget session = snapshot.getServerFacade().getSession();
    if (session.isAuthenticated()) {
      loader.loadPatch(PATCH_LOADING_SCHEDULER, snapshot.getProcessManager(), session.getUsername(), session.getPassword(), Navigator.this);
    }
  }

  protected File suggestPatchFileName(File content) {
    return null;
  }

  /**
   * Returns as soon as the Job is scheduled, and reading and parsing happen later on the Job
   * thread. Errors inside the Job become its returned status via Util.createStatus, and errors
   * while scheduling are only logged, so nothing propagates to the caller.
   */
  public void consumePatch(final File patchFile, final URL patchURL) throws IOException {
    try {
      new Job("Downloading patch to IDE") {
        protected IStatus run(IProgressMonitor monitor) {
          InputStream stream = null;
          // The progress steps below add up to the 100 units declared here: 40 + 50 + 10.
          monitor.beginTask("", 100);
          try {
            stream = new BufferedInputStream(new FileInputStream(patchFile));
            monitor.subTask("Obtaining content of the patch");
            monitor.worked(40);
            // The factory is chosen from the patch URL, and the same factory both parses the
            // stream and notifies subscribers.
            PatchesView.PatchParserFactory factory = PatchesView.PatchParserFactory.getFactory(patchURL);
            monitor.subTask("Parsing content");
            monitor.worked(50);
            PatchesView.PatchParser newParser = factory.createNew(patchURL, stream, monitor);
            monitor.subTask("Notifying subscribers");
            factory.firePatchesAdded(new PatchesView.PatchParser[]{newParser});
            monitor.worked(10);
          } catch (Exception e) {
            return Util.createStatus(e);
          } finally {
            // Runs on success and on failure alike, so the file handle is released and the
            // progress task is ended even when parsing throws.
            FileUtil.close(stream);
            monitor.done();
          }
          return Status.OK_STATUS;
        }
      }.schedule();
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
    }
  }

  /**
   * The "file" parameter must be present and is a slash-separated path, while "line" is optional.
   * For example, "proj/src/a/B.java" gives the components [proj, src, a, B.java] and the file name
   * "B.java".
   */
  protected void activateFile(Map<String, String> params, final HttpActivationServer.Connection connection) {
    final String path = params.get("file");
    final String lineStr = params.get("line");
    final String[] components = path.split("/");
    final String fileName = components[components.length - 1];

    final Job job = new Job(Messages.getString("Navigator.open_in_ide_message")) {
      @SuppressWarnings({"Java14Method"})
              protected IStatus run(IProgressMonitor monitor) {
        Collection<IResource> resources = collectFiles(fileName, components, monitor);
        // With one match the editor opens directly, with several the user picks, and with none the
        // request is answered false at once.
        if (resources.size() == 1) {
          openFile(resources.iterator().next(), lineStr, connection);
        } else if (!resources.isEmpty()) {
          openFiles(resources, lineStr, connection);
        } else if (resources.isEmpty()) {
          connection.writeResponse(false);
          Debug.getInstance().log("jetbrains.teamcity.core/debug/communications",
                  "File not found in workspace: " + path);
        }
        return Status.OK_STATUS;
      }
    };
    // Marking the Job as user-initiated lets the progress service show it in a dialog, and
    // showInDialog is posted to the display thread because it needs the workbench shell.
    job.setUser(true);
    job.schedule();
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        PlatformUI.getWorkbench().getProgressService().showInDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), job);
      }
    });
  }

  /**
   * The resource is cast to IFile, so it must be a file. The response is written as true as soon
   * as the editor opens, before any line positioning, so a bad line number leaves the answer
   * unchanged.
   */
  private void openFile(final IResource file, final String lineStr, final HttpActivationServer.Connection connection) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        try {
          PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setActive();
          IEditorPart editor = IDE.openEditor(
                  PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), (IFile)file);
          connection.writeResponse(true);
          if (lineStr != null && editor instanceof ITextEditor) {
            ITextEditor textEditor = (ITextEditor)editor;
            IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
            try {
              int line = Integer.parseInt(lineStr);
              int start = document.getLineOffset(Math.max(0, line - 1));
              textEditor.selectAndReveal(start, 0);
              //focus the code editor 
              IWorkbenchPage page = editor.getSite().getPage();
              page.activate(editor);
            } catch (NumberFormatException nfe) {
                // do nothing
            }
          }
        } catch (PartInitException e) {
          connection.writeResponse(false);
        } catch (BadLocationException e) {
          // do nothing
        }
      }
    });
  }

  /**
   * The dialog blocks the display thread until it is closed. On OK each selected resource goes
   * through openFile, and on cancel the request is answered false.
   */
  private void openFiles(final Collection<IResource> files, final String lineStr, final HttpActivationServer.Connection connection) {
    Display.getDefault().asyncExec(new Runnable() {
              @SuppressWarnings({"unchecked"})
              public void run() {
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setActive();
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                ListDialog dialog = new ListDialog(shell);
                dialog.setInput(files);
                dialog.setAddCancelButton(true);
                dialog.setBlockOnOpen(true);
                dialog.setTitle(Messages.getString("Navigator.open_in_ide_dialog_title"));
                dialog.setMessage(Messages.getString("Navigator.open_in_ide_dialog_multiple_entries_message"));
                dialog.setContentProvider(new IStructuredContentProvider() {
                  public Object[] getElements(Object inputElement) {
                    return files.toArray();
                  }

                  public void dispose() {
                  }

                  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                  }
                });

                // The size and location of the chooser are persisted in the "openDialog" section,
                // so they are restored the next time it opens.
                dialog.setDialogBoundsSettings(getDialogBoundsSettings(), -1);
                dialog.setLabelProvider(new WorkbenchLabelProvider() {
                  protected String decorateText(String input, Object element) {
                    if (element instanceof IFile) {
                      // Appends the parent's full path so that same-named files can be told apart,
                      // e.g. "B.java (/proj/src/a)".
                      return input + " (" + ((IFile)element).getParent().getFullPath() + ')';
                    } else {
                      return super.decorateText(input, element);
                    }
                  }
                });


                // Preselects the first match so that pressing OK straight away opens it.
                if (!files.isEmpty()) {
                  dialog.setInitialSelections(new Object[]{files.iterator().next()});
                }
                if (dialog.open() == Window.OK) {
                  Object[] selection = dialog.getResult();
                  for (int i = 0; selection != null && i < selection.length; i++) {
                    IResource resource = (IResource)selection[i];
                    openFile(resource, lineStr, connection);
                  }
                } else {
                  connection.writeResponse(false);
                }
              }
            }
    );
  }

  /**
   * Visits every resource under the workspace root through proxies and collects those whose name
   * equals fileName exactly, which is case-sensitive. Each visit consumes one unit of the
   * 1000-unit estimate.
   */
  private static Collection<IResource> collectFiles(final String fileName, final String[] segments, IProgressMonitor monitor) {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final Collection<IResource> files = new ArrayList<IResource>();
    monitor.beginTask("Looking for '" + fileName + "' in workspace", 1000);
    try {
      root.accept(new IResourceProxyVisitor() {
        public boolean visit(IResourceProxy proxy) throws CoreException {
          monitor.worked(1);
          // Returning false prunes the subtree, so derived resources and everything beneath them
          // are never matched.
          if (proxy == null || proxy.isDerived()) {
            return false;
          } else {
            if (fileName.equals(proxy.getName())) {
              files.add(proxy.requestResource());
            }
            return true;
          }
        }
      }, IResource.NONE);
    } catch (CoreException e1) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/communications", e1);
    } finally {
      monitor.done();
    }


    //several files share the name: keep those whose trailing path segments
    //match the requested path; fall back to all of them if none match
    Collection<IResource> filtered = new ArrayList<IResource>(files);
    // Walks both paths from their ends. For the request [proj, src, a, B.java], a resource at
    // src/a/B.java matches B.java, then a, then src; p then drops below 0 and the resource is
    // kept. One at src/b/B.java fails on a versus b and is removed. Because the path is
    // project-relative, request segments beyond its length are never compared.
    if (files.size() > 1) {
      for (IResource resource : files) {
        IPath fullPath = resource.getProjectRelativePath();
        String[] pathSegments = fullPath.segments();
        int p = pathSegments.length - 1;
        for (int i = segments.length - 1; i >= 0; i--) {
          String segment = segments[i];
          String pathSegment = pathSegments[p];
          if (!segment.equals(pathSegment)) {
            filtered.remove(resource);
            break;
          } else if (--p < 0) {
            break;
          }
        }
      }
      // When no candidate survives, every same-named file is offered instead of none.
      if (filtered.isEmpty()) {
        filtered = files;
      }
    }
    return filtered;
  }

  /**
   * The "buildId" parameter is required and must parse as a long, and "testId" is optional,
   * staying -1 when it is missing or malformed. A missing buildId leaves id at -1, which the check
   * below answers with false.
   */
  protected void activateTest(Map<String, String> params, HttpActivationServer.Connection connection) {
    long id = -1;
    int testID = -1;
    if (params.containsKey("buildId")) {
      String buildIDString = params.get("buildId");
      String testIDString = params.get("testId");
      try {
        id = Long.parseLong(buildIDString);
      } catch (NumberFormatException nfe) {
        connection.writeResponse(false);
        return;
      }

      try {
        testID = Integer.parseInt(testIDString);
      }
      catch (NumberFormatException nfe) {
        // do nothing
      }
    }

    if (id < 0) {
      connection.writeResponse(false);
      return;
    }

    if (Activator.getDefault().getSnapshot() == null || Activator.getDefault().getSnapshot().getServerFacade() == null) {
      connection.writeResponse(false);
      return;
    }

    final Build build = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(id);
    if (build == null) {
      connection.writeResponse(false);
      return;
    }

    // The answer is sent before the tests view opens, so it only confirms that the build was
    // found.
    connection.writeResponse(true);

    // Copied into a final local so the anonymous Runnable can capture it.
    final int finalTestID = testID;

    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        ViewTestsAction action = new ViewTestsAction();
        action.setBuild(build);
        action.run(finalTestID);
      }
    });
  }

  /**
   * Returns the "openDialog" section of the plugin's dialog settings, creating it on first use so
   * that later calls reuse the stored bounds.
   */
  private IDialogSettings getDialogBoundsSettings() {

    // Create the dialog settings section for this dialog.
    IDialogSettings settings;
    settings = Activator.getDefault().getDialogSettings().getSection("openDialog"); //$NON-NLS-1$
    if (settings == null) {
      settings = Activator.getDefault().getDialogSettings().addNewSection("openDialog"); //$NON-NLS-1$
      return settings;
    } else {
      return settings;
    }

  }
}
