/*
 * Lets the user apply a selected remote-run change to local files: the selection listener records
 * the change id, and run loads its stored context, asks for confirmation and applies the patch in
 * a background job. The confirmation dialog is opened through Display.asyncExec, so it runs on the
 * UI thread. The job then makes the affected workspace files writable, applies the patch with the
 * current working directory as its base, and refreshes the patched files. ValidationDataHolder
 * pairs a project with a deduplicated set of its files.
 */
package jetbrains.teamcity.ui.actions;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.LocalPatcher;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.views.ChangesView;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApplyChangesToLocal extends Action implements ISelectionChangedListener {
    private final ChangesView myChangesView;
    /**
     * Change id of the last single selected session, set by selectionChanged and read by run;
     * while the action is disabled it keeps the previous value.
     */
    private long myChangeId;

    public ApplyChangesToLocal(ChangesView changesView) {
        super(Messages.getString("ApplyChangesToLocal.action.name"), SharedImages.getImageDescriptorByPath("icons/common/checkout_action.gif"));
        myChangesView = changesView;
    }

    public void run() {
        try {
            // Looks up the context saved for the recorded change id; with no context there is
            // nothing to apply, so a warning is logged and nothing else happens.
            ITCRemoterunContext context = RemoteRunManager2.load(myChangeId);

            if (context == null) {
                Activator.getDefault().getLog().log(Util.createStatus(IStatus.WARNING, String.format("Could not found ITCRemoterunContext for \"%s\" change", myChangeId)));
                return;
            }

            // The dialog must run on the UI thread, so it is queued on the display and run returns
            // at once; the actual patching happens later in the Job below.
            Display.getDefault().asyncExec(new Runnable() {

                public void run() {
                    final IRemoteRunSessionData sessionData = context.getSessionData();
                    // The number shown in the confirmation is the number of paths in the session,
                    // for example 3 paths gives a question about 3 changes.
                    final int countOfChanges = sessionData.getPaths().size();
                    final boolean confirm = MessageDialog.openQuestion(null, getText(),
                            MessageFormat.format(Messages.getString("ApplyChangesToLocal.confirmation.text"), countOfChanges));
                    if (confirm) {
                        Job job = new Job(getText()) {
                            protected IStatus run(IProgressMonitor monitor) {
                                try {
                                    // The patch is applied only if every affected file could be
                                    // made writable; otherwise the job ends with OK status and no
                                    // change.
                                    if (isFilesReadyToReplace(sessionData, monitor)) {
                                        // new File("").getAbsoluteFile() is the process working
                                        // directory, which serves as the base directory for
                                        // resolving patch paths.
                                        LocalPatcher patcher = PatcherHelper.createPatcher(new File("").getAbsoluteFile(), sessionData);
                                        patcher.applyPatch();
                                        // Refreshing afterwards lets the workspace and open
                                        // editors see the contents the patcher wrote straight to
                                        // disk.
                                        refreshEditors(sessionData, monitor);
                                    }
                                } catch (Exception e) {
                                    // Any failure in finding, patching or refreshing becomes the
                                    // job's result status, so it is reported by the job framework
                                    // rather than thrown.
                                    return Util.createStatus(e);
                                }
                                return Status.OK_STATUS;
                            }
                        };

                        // The progress dialog is attached before scheduling so the user sees the
                        // job from its start.
                        PlatformUI.getWorkbench().getProgressService().showInDialog(null, job);
                        job.schedule();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from loading the context are logged as errors; no dialog is shown in that
            // case.
            Activator.getDefault().getLog().log(Util.createStatus(IStatus.ERROR, e.getMessage()));
        }
    }

    /**
     * Resolves the session paths to workspace files, collecting them in a HashSet so each file is
     * handled once, and returns what makeFilesWritable reports; a CoreException is rethrown as a
     * TeamException carrying the same status.
     */
    protected boolean isFilesReadyToReplace(final IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws TeamException {
        HashSet<IFile> files = new HashSet<IFile>();
        try {
            files.addAll(Util.findFiles(sessionData.getPaths(), monitor));
            return UIUtil.Resources.makeFilesWritable(monitor, files);
        } catch (CoreException e) {
            throw new TeamException(e.getStatus());
        }
    }

    /**
     * Refreshes each resolved file at DEPTH_ZERO, meaning only the file itself and not any
     * children.
     */
    private void refreshEditors(final IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws CoreException {
        Collection<String> paths = sessionData.getPaths();
        for (IFile file : Util.findFiles(paths.toArray(new String[paths.size()]), monitor)) {
            file.refreshLocal(IResource.DEPTH_ZERO, monitor);
        }
    }

    /**
     * Reads the view's current selection rather than the event's; the action is enabled only when
     * exactly one element is selected and it adapts to RemoteRunSessionData, and every other case
     * (empty, several elements, non-structured, no adapter) disables it.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = myChangesView.getSite().getSelectionProvider().getSelection();
        if (selection instanceof StructuredSelection && !selection.isEmpty()) {
            Object[] elements = ((StructuredSelection) selection).toArray();
            if (elements.length == 1 && elements[0] instanceof IAdaptable) {
                RemoteRunSessionData sessionData = ((IAdaptable) elements[0]).getAdapter(RemoteRunSessionData.class);
                if (sessionData != null) {
                    myChangeId = sessionData.getChangeId();
                    setEnabled(true);
                    return;
                }
            }
        }

        setEnabled(false);
    }

    /**
     * Holds one project and a set of files; the set drops duplicates, and getResources returns a
     * fresh array each call.
     */
    static class ValidationDataHolder {
        private final IProject myProject;
        private final HashSet<IFile> myResources;

        IProject getProject() {
            return myProject;
        }

        IFile[] getResources() {
            return myResources.toArray(new IFile[myResources.size()]);
        }

        void addResource(IFile file) {
            myResources.add(file);
        }

        ValidationDataHolder(@NotNull IProject project) {
            myResources = new HashSet<IFile>();
            myProject = project;
        }

        /**
         * A null array yields an empty set, the same as the one-argument constructor.
         */
        ValidationDataHolder(@NotNull IProject project, @Nullable IFile[] resources) {
            this(project);
            if (resources != null) {
                myResources.addAll(Arrays.asList(resources));
            }
        }
    }
}
