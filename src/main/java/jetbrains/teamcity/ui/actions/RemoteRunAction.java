/*
 * Works as both a plain action and a view action delegate: init and selectionChanged record the
 * view and the selection, and both run methods end in run(). run requires a logged-in user and
 * saves dirty editors. Inside a cancellable progress dialog it then gathers the outgoing changes
 * and their applicable configurations, shows the wizard, and schedules the upload job. The
 * provider obtained before the try is released on every path except a scheduled job, which
 * receives it instead.
 */
package jetbrains.teamcity.ui.actions;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.jobs.RemoteRunScheduleJob;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider;
import jetbrains.teamcity.vcs.TCWorkspaceSubscriber;
import jetbrains.teamcity.vcs.ui.Messages;
import jetbrains.teamcity.vcs.ui.TCRemoteRunWizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Sends a remote run of the local changes (the toolbar and context menu of the local changes view,
 * jetbrains.teamcity.ui.RemoteRunView): gathers the outgoing changes of the selection (of all working copies when
 * nothing is selected), after scanning them again when the preference jetbrains.teamcity.remoterun.synchronize is
 * on, asks the server for the configurations they apply to, and opens {@link TCRemoteRunWizard}. On Finish a
 * {@link RemoteRunScheduleJob} uploads the chosen changes and queues the personal builds.
 */
@SuppressWarnings("restriction")
public class RemoteRunAction extends Action implements IViewActionDelegate {
  private IViewPart myView;
  private ISelection mySelection;

  public RemoteRunAction() {
    super("Remote Run...", SharedImages.getImageDescriptorByPath(SharedImages.REMOTE_RUN_ACTION_IMG)); //$NON-NLS-1$
    setToolTipText("Run personal builds of the local changes on the TeamCity server"); //$NON-NLS-1$
  }

  public void init(IViewPart view) {
    myView = view;
  }

  public void selectionChanged(IAction action, ISelection selection) {
    mySelection = selection;
  }

  public void run(IAction action) {
    run();
  }

  @Override
  public void run() {
    // Without a view, as when the action is used directly, the workbench shell parents all
    // dialogs.
    final Shell shell = myView != null ? myView.getSite().getShell() : UIUtil.getWorkbenchShell();
    // When no user is logged in, the action only prompts for login and stops; the user has to run
    // it again afterwards.
    if (Activator.getDefault().getSnapshot().getUser() == null) {
      Activator.getDefault().getIDE().invokeManualLogin("Log in to TeamCity to send a remote run"); //$NON-NLS-1$
      return;
    }
    final IResource[] resources = getSelectedResources();
    // With nothing selected, the workspace root stands for everything, so all dirty editors are
    // offered for saving. Declining the save cancels the run.
    if (!IDE.saveAllEditors(resources.length > 0 ? resources : new IResource[] { ResourcesPlugin.getWorkspace().getRoot() }, true)) {
      return;
    }
    // Obtained after the login and save checks, so the early returns above have nothing to
    // release.
    TCWorkspaceRemoteRunProvider provider = Activator.getDefault().getProvider();
    boolean handedOver = false;
    try {
      final SyncInfoSet changes = new SyncInfoSet();
      @SuppressWarnings("unchecked")
      final Map<BuildProject, Collection<BuildType>>[] configurations = new Map[1];
      final TCWorkspaceSubscriber subscriber = provider.getSubscriber();
      // fork=true keeps the work off the UI thread, and cancelable=true shows a Cancel button.
      // Checked failures come back wrapped in InvocationTargetException.
      new ProgressMonitorDialog(shell).run(true, true, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          // Three equal steps: rescan, collect the changes, and ask the server.
          SubMonitor progress = SubMonitor.convert(monitor, "Collecting local changes", 3); //$NON-NLS-1$
          try {
            IResource[] roots = resources.length > 0 ? resources : subscriber.roots();
            if (Activator.getDefault().getPreferenceStore().getBoolean(Constants.Preferences.REMOTE_RUN_SYNCHRONIZE)) {
              // The rescan is optional. When it is skipped, its step is still counted so the
              // progress bar keeps its proportions.
              subscriber.refresh(roots, IResource.DEPTH_INFINITE, progress.split(1));
            } else {
              progress.worked(1);
            }
            collectOutgoing(subscriber, roots, changes, progress.split(1));
            // Only the distinct remote ids of the changes are sent. A server timeout arrives as
            // SocketTimeoutException and is reported like any other failure.
            configurations[0] = Util.getApplicableConfigurations(getRemoteIds(changes), progress.split(1));
          } catch (CoreException e) {
            throw new InvocationTargetException(e);
          } catch (SocketTimeoutException e) {
            throw new InvocationTargetException(e);
          }
          // A cancel after the last step still aborts the run, and the InterruptedException is
          // swallowed below, so cancelling shows no error.
          if (monitor.isCanceled()) {
            throw new InterruptedException();
          }
        }
      });
      // With no outgoing changes, no wizard opens and the finally block releases the provider.
      if (changes.isEmpty()) {
        MessageDialog.openInformation(shell, Messages.TCWizardDialog_title, "There are no local changes to send."); //$NON-NLS-1$
        return;
      }
      TCRemoteRunWizard wizard = new TCRemoteRunWizard(changes, configurations[0]);
      // Cancelling or closing the wizard ends the run without scheduling anything.
      if (new RemoteRunWizardDialog(shell, wizard).open() != Window.OK) {
        return;
      }
      RemoteRunScheduleJob job = new RemoteRunScheduleJob(provider, wizard.isConfirm(), wizard.getComment(),
          wizard.getChanges(), wizard.getConfigurations(), wizard.getPreCommitType());
      // Marks the job as user-initiated, so the platform shows its progress to the user.
      job.setUser(true);
      job.schedule();
      // From here on the job holds the provider, so the finally block must not release it.
      handedOver = true;
    } catch (InvocationTargetException e) {
      // Unwraps the cause from the progress runnable. If there is no cause it uses the wrapper
      // itself, and if the message is null it shows toString instead.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      MessageDialog.openError(shell, Messages.TCWizardDialog_title, cause.getMessage() != null ? cause.getMessage()
          : cause.toString());
      Activator.getDefault().getLog().log(Util.createStatus(cause));
    } catch (InterruptedException e) {
      // cancelled
    } finally {
      if (!handedOver) {
        provider.release();
      }
    }
  }

  /** The resources of the selection in the view: resources, and the resources of change sets. */
  private IResource[] getSelectedResources() {
    // A linked set drops duplicates while keeping selection order, for example a file selected
    // both on its own and inside a selected change set.
    LinkedHashSet<IResource> out = new LinkedHashSet<IResource>();
    if (mySelection instanceof IStructuredSelection) {
      for (Object element : ((IStructuredSelection) mySelection).toArray()) {
        if (element instanceof ChangeSet) {
          for (IResource resource : ((ChangeSet) element).getResources()) {
            out.add(resource);
          }
        } else if (element instanceof IResource) {
          out.add((IResource) element);
        } else if (element instanceof IAdaptable) {
          // Other elements count only when they adapt to a resource. A selection with no resources
          // therefore yields an empty array, and the whole workspace is used.
          IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
          if (resource != null) {
            out.add(resource);
          }
        }
      }
    }
    return out.toArray(new IResource[out.size()]);
  }

  /** The outgoing (not conflicting) changes a remote run can send. */
  private static void collectOutgoing(TCWorkspaceSubscriber subscriber, IResource[] roots, SyncInfoSet changes,
      IProgressMonitor monitor) {
    SyncInfoSet all = new SyncInfoSet();
    subscriber.collectOutOfSync(roots, IResource.DEPTH_INFINITE, all, monitor);
    for (SyncInfo info : all.getSyncInfos()) {
      // Incoming and conflicting entries are dropped, as are entries of any other sync info type.
      // The cast in getRemoteIds relies on this filter.
      if (info instanceof ITCSyncInfo && SyncInfo.getDirection(info.getKind()) == SyncInfo.OUTGOING) {
        changes.add(info);
      }
    }
  }

  private static Collection<String> getRemoteIds(SyncInfoSet changes) {
    LinkedHashSet<String> out = new LinkedHashSet<String>();
    for (SyncInfo info : changes.getSyncInfos()) {
      // Entries without a remote id add nothing, and duplicates collapse, so two files that share
      // an id send it once.
      String id = ((ITCSyncInfo) info).getRemoteID();
      if (id != null) {
        out.add(id);
      }
    }
    return out;
  }

  /** The wizard's dialog: its title and icon, the help of the remote-run dialog, and its bounds kept. */
  private static class RemoteRunWizardDialog extends WizardDialog {
    RemoteRunWizardDialog(Shell shell, TCRemoteRunWizard wizard) {
      super(shell, wizard);
    }

    @Override
    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(Messages.TCWizardDialog_title);
      shell.setImage(SharedImages.getImageByPath(SharedImages.REMOTE_RUN_ACTION_IMG));
      // Attaches the remote-run help context, so help requested inside the dialog opens that
      // topic.
      PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, Constants.Help.REMOTE_RUN_DIALOG);
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
      IDialogSettings root = Activator.getDefault().getDialogSettings();
      IDialogSettings section = root.getSection(Constants.DialogSettings.REMOTE_RUN_DIALOG_WIZARD_ID);
      // Creates the section on first use, so the dialog's size and position are remembered between
      // openings.
      return section != null ? section : root.addNewSection(Constants.DialogSettings.REMOTE_RUN_DIALOG_WIZARD_ID);
    }
  }
}
