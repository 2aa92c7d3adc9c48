/*
 * Shelves workspace files into a shelved change set in three stages. First, a background job
 * collects the files: either a fixed list, or the current selection, where folders and projects
 * are walked in full, derived and team-private files are dropped, and optionally only files that
 * are not in sync are kept. Next, a dialog on the UI thread picks an existing change set or
 * creates one, and rejects any set that already holds one of the files. Finally, a second job
 * shelves the files. The collected set is shared by these stages through listener closures, and
 * the dialog's return code and an optional callback tell the caller how it ended.
 */
package jetbrains.teamcity.ui.actions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedResource;
import jetbrains.teamcity.core.shelve.ShelveManager;
import jetbrains.teamcity.core.util.Resources;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.dialog.ShelveAddToChangeSetDialog;
import jetbrains.teamcity.vcs.ITCChangeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShelveAddToChangeSetAction extends ShelveAbstractAction {
  // Action scope
  private Collection<IFile> myFiles;

  // Query
  private int myResult;
  /**
   * Passed to the dialog as its preselected change set; only the change-set constructor sets it,
   * so it is null otherwise.
   */
  private IShelvedChangeSet myTargetChangeSet;
  /**
   * Receives the shelving job's done event, or done(null) when the dialog closes with anything
   * other than OK.
   */
  private JobChangeAdapter myCallback;
  /**
   * Read once at construction and used only to pick the collecting job's title; the filtering
   * itself rereads the preference through isWatchChangedOnly.
   */
  private final boolean isCollectChangedOnly;

  public ShelveAddToChangeSetAction() {
    this.isCollectChangedOnly = Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.shelve.changed.only");
  }

  public ShelveAddToChangeSetAction(@NotNull IShelvedChangeSet target) {
    // Chains to the default constructor so the changed-only preference is read before the target
    // is stored.
    this();
    this.myTargetChangeSet = target;
  }

  public ShelveAddToChangeSetAction(@NotNull Collection<IFile> files) {
    // With an explicit file list the collector adds these files as given, so neither the selection
    // nor the changed-only filter applies here.
    super();
    this.isCollectChangedOnly = false;
    this.myFiles = files;
  }

  public void setCallback(JobChangeAdapter jobCallback) {
    this.myCallback = jobCallback;
  }


  /**
   * Holds the dialog's Window return code; it is assigned on the UI thread when the dialog closes,
   * which happens after run has returned.
   */
  public int getResult() {
    return myResult;
  }

  @Override
  public void run() {
    // Filled by the collecting job and then read by the done listener, the dialog validator and
    // the shelving job; it is only touched after the collector has finished.
    final HashSet<IFile> files = new HashSet<IFile>();

    Job collector = createCollectingResourcesJob(getSelection(), myFiles, files);
    collector.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(IJobChangeEvent event) {
        // A failed collection (the CoreException status from getActionScope) ends the action here,
        // with no dialog and no callback.
        if (!event.getResult().isOK()) {
          return;
        }
        // An empty result shows a message and returns; the callback is not notified in this case.
        if (files.isEmpty()) {
          // done runs on the job's thread, so any UI work is posted to the display thread.
          Display.getDefault().asyncExec(new Runnable() {
            public void run() {
              MessageDialog.openInformation(UIUtil.getWorkbenchShell(), "TeamCity Shelve", "There is no changed file(s) for Shelve.");
            }
          });
          return;
        }

        // The dialog is offered every change set known to ShelveManager, with myTargetChangeSet
        // preselected.
        final ShelveAddToChangeSetDialog dlg = new ShelveAddToChangeSetDialog(UIUtil.getWorkbenchShell(), "Add resources to ChangeSet:", ShelveManager.getInstance().getChangeSets(), /* preselect */myTargetChangeSet,
            new ShelveAddToChangeSetDialog.IDialogValidator() {
              @NotNull
              public IStatus validate(@NotNull IShelvedChangeSet selected) {
                // A file counts as already shelved when its full path equals the origin of any
                // member of the chosen set; for example, shelving /p/a.txt and /p/b.txt into a set
                // holding /p/a.txt returns an ERROR status naming [/p/a.txt].
                HashSet<IPath> alreadyShelved = new HashSet<IPath>();
                for (IFile fileForShelve : files) {
                  search: for (IShelvedResource shelved : selected.members()) {
                    if (shelved.getOrigin().equals(fileForShelve.getFullPath())) {
                      alreadyShelved.add(fileForShelve.getFullPath());
                      break search;
                    }//if
                  }//for
                }//for
                if (!alreadyShelved.isEmpty()) {
                  return Util.createStatus(IStatus.ERROR, String.format("Resources already shelved to \"%s\": %s", selected.getName(), alreadyShelved));
                }
                return Status.OK_STATUS;
              }
            });

        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            // The dialog is opened here, on the UI thread, and its return code is kept for
            // getResult.
            myResult = dlg.open();
            if (Window.OK == myResult) {
              try {
                IShelvedChangeSet target;
                // In CREATE_NEW mode a new change set is made from the entered name and
                // description; otherwise the existing set picked in the dialog is used.
                if (ShelveAddToChangeSetDialog.Mode.CREATE_NEW == dlg.getMode()) {
                  target = ShelveManager.getInstance().createChangeSet(dlg.getName(), dlg.getDescription());
                } else {
                  target = dlg.getChangeSet();
                }

                Job shelver = createShelveJob(target, files);
                if (null != myCallback) {
                  // Forwards the shelving job's event, so the caller sees the job's final status.
                  shelver.addJobChangeListener(new JobChangeAdapter() {
                    @Override
                    public void done(IJobChangeEvent event) {
                      myCallback.done(event);
                    }
                  });
                }

                // The progress dialog is attached before scheduling so it can follow the job from
                // its start.
                PlatformUI.getWorkbench().getProgressService().showInDialog(UIUtil.getWorkbenchShell(), shelver);
                shelver.schedule();

              } catch (CoreException e) {
                // If creating the change set fails, the failure is rethrown unchecked; no job is
                // scheduled and the callback is not called.
                throw new RuntimeException(e);

              }//catch
            } else {
              // canceled
              if (null != myCallback) {
                // A null event is how the callback learns that the dialog was canceled.
                myCallback.done(null);
              }
            }
          }//run
        });
      }
    });

    PlatformUI.getWorkbench().getProgressService().showInDialog(null, collector);
    collector.schedule();
  }

  // Returns collection of added scope
  @NotNull
  private HashSet<IFile> getActionScope(@Nullable IStructuredSelection selection) throws CoreException {
    // Builds the set of files to shelve from the selection; the set removes duplicates when a file
    // is reached both directly and through its folder.
    HashSet<IFile> files = new HashSet<IFile>();
    // Only outgoing changes are kept when the action comes from the remote run view or when the
    // changed-only preference is on.
    final boolean collectOutgoingChangesOnly = isLocalChangesInvoked() || isWatchChangedOnly();
    for (IResource element : getSelectedResources(selection)) {
      // Containers are walked at infinite depth through the filter below; a directly selected file
      // must pass the same three tests inline.
      if (element instanceof IFolder || element instanceof IProject) {
        Resources.IResourceFilter fileFilter = new Resources.IResourceFilter() {
          public boolean accept(@NotNull IResource resource) {
            if (resource instanceof IFile
                && !resource.isDerived()
                && !resource.isTeamPrivateMember()) {
              // With the filter off, every non-derived, non-team-private file passes; with it on,
              // isChanged decides.
              return !collectOutgoingChangesOnly || isChanged((IFile) resource);
            }
            return false;
          }
        };

        Collection<IFile> collected = Resources.traverse(IResource.DEPTH_INFINITE, IResource.NONE, fileFilter, Resources.TO_IFILE, element);
        files.addAll(collected);
      } else if (element instanceof IFile
          && !element.isDerived()
          && !element.isTeamPrivateMember()
          && (!collectOutgoingChangesOnly || isChanged((IFile) element))) {
        files.add((IFile) element);
      }
    }
    return files;
  }

  /**
   * A file is changed when the provider's subscriber returns sync info whose kind is not IN_SYNC;
   * missing sync info, or a TeamException (which is logged), counts as unchanged.
   */
  private boolean isChanged(@NotNull IFile file) {
    try {
      SyncInfo syncinfo = Activator.getDefault().getProvider().getSubscriber().getSyncInfo(file);

      return (null != syncinfo) && (SyncInfo.IN_SYNC != syncinfo.getKind());
    } catch (TeamException e) {
      Activator.getDefault().getLog().log(e.getStatus());
    }

    // else
    return false;
  }
  
  @NotNull
  private Collection<IResource> getSelectedResources(@Nullable IStructuredSelection selection) {
    // A null or empty selection yields an empty list, which leads to the "no changed file(s)"
    // message.
    if (null != selection && !selection.isEmpty()) {
      HashSet<IResource> resources = new HashSet<IResource>(selection.size());

      IResource resource;
      for (Iterator iter = selection.iterator(); iter.hasNext();) {
        Object selected = iter.next();
        // From a TC change set only its file resources are taken; the continue is required because
        // resource still holds the previous element and would otherwise be added again.
        if (selected instanceof ITCChangeSet) {
          for (IResource res : ((ITCChangeSet) selected).getChangeSet().getResources()) {
            if (res instanceof IFile) {
              resources.add(res);
            }
          }
          continue; // continue primary loop
        } else if (selected instanceof IResource) {
          resource = (IResource) selected;

        } else {
          // Retrieve adapter of selected object [logical containers!]
          resource = Platform.getAdapterManager().getAdapter(selected, IResource.class);
        }

        // Null adapters and the workspace root are skipped.
        if (null != resource && resource.getType() != IResource.ROOT) {
          resources.add(resource);
        }
      }
      return resources;
    } else {
      // nothing selected [workbench]
      return Collections.emptyList();
    }
  }

  /**
   * Returns the CoreException status as the job result on failure; monitor.done runs in both
   * cases.
   */
  private Job createShelveJob(final IShelvedChangeSet changeset, final HashSet<IFile> files) { 
      return new Job("Shelving resources") {
          @Override
          protected IStatus run(IProgressMonitor monitor) {
            try {
              changeset.shelve(files, monitor);
            } catch (CoreException e) {
              return e.getStatus();
            } finally {
              monitor.done();
            }
            return Status.OK_STATUS;
          }
        };
  }

  /**
   * A non-null fromFiles takes precedence over the selection; the collected files are written into
   * out.
   */
  private Job createCollectingResourcesJob(@Nullable final IStructuredSelection fromSelection, @Nullable final Collection<IFile> fromFiles, @NotNull final Collection<IFile> out) {
    String jobName = (isCollectChangedOnly)?("Collecting changed resources for Shelve..."):("Collecting resources for Shelve...");
    return new Job(jobName) {
      protected IStatus run(IProgressMonitor monitor) {
        if (null != fromFiles) {
          out.addAll(fromFiles);
        } else {
          // Perform collection of resources in the associated scope of this action
          try {
            out.addAll(getActionScope(fromSelection));
          } catch (CoreException e) {
            return e.getStatus();
          }
        }
        return Status.OK_STATUS;
      }
    };
  }

  /**
   * Each step of the active window, page, part and site chain is null-checked; the result is true
   * only when the active part's site id is the remote run view.
   */
  private boolean isLocalChangesInvoked() {
    return UIUtil.getActiveWorkbenchWindow() != null
        && UIUtil.getActiveWorkbenchWindow().getActivePage() != null
        && UIUtil.getActiveWorkbenchWindow().getActivePage().getActivePart() != null
        && UIUtil.getActiveWorkbenchWindow().getActivePage().getActivePart().getSite() != null
        && "jetbrains.teamcity.ui.RemoteRunView".equals(UIUtil.getActiveWorkbenchWindow().getActivePage().getActivePart().getSite().getId());
  }

  /**
   * Reread on every call, so a preference change applies to the next collection.
   */
  private boolean isWatchChangedOnly() {
    return Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.shelve.changed.only");
  }


}
