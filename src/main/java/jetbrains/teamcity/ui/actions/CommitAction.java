/*
 * Commits a personal remote-run change after the user enters a commit comment. The selection
 * listener takes the single selected element, adapts it to both the change info and the session
 * data, and enables the action only if the commit has not already succeeded. run asks for extra
 * confirmation when the personal build failed, opens a comments dialog prefilled with the
 * session's comment and schedules a DelayedCommitJob with the entered text.
 */
package jetbrains.teamcity.ui.actions;

import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.UserChangeStatus;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.jobs.DelayedCommitJob;
import jetbrains.teamcity.core.util.ChangeStatusHelper;
import jetbrains.teamcity.ui.views.ChangesView;
import jetbrains.teamcity.ui.views.CommentsDialog;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;

public class CommitAction extends Action implements ISelectionChangedListener {
    /**
     * Key of the dialog-settings section that getSettings reads or creates.
     */
    static final String COMMENTS_DIALOG_SETTING_ID = "jetbrains.teamcity.ui.remoteRunDialog";
    private final ChangesView myChangesView;
    private UserChangeInfo myChangeInfo;
    private RemoteRunSessionData mySessionData;

    public CommitAction(ChangesView changesView) {
        super(Messages.getString("CommitAction.action.name"), SharedImages.getImageDescriptorByPath("icons/common/checkin_action.gif"));
        myChangesView = changesView;
    }

    public void run() {
        // Both values come from the last accepted selection; if either is still null the action
        // does nothing.
        if (myChangeInfo != null && mySessionData != null) {
            final UserChangeStatus personalChangeStatus = myChangeInfo.getChangeStatus();
            // Only the FAILED status triggers the question; answering no cancels the commit before
            // the comment dialog opens.
            if (UserChangeStatus.FAILED.equals(personalChangeStatus)) {
                final boolean yes = MessageDialog.openQuestion(null, getText(),
                        Messages.getString("CommitAction.confirmation.commit.broken.build"));
                if (!yes) {
                    return;
                }
            }
            CommentsDialog dialog = new CommentsDialog(myChangesView.getSite().getShell(),
                    Messages.getString("CommitAction.manual.commit.dialog.title"),
                    Messages.getString("CommitAction.commit.comments.prompt"), mySessionData.getComment());
            if (dialog.open() == Dialog.OK) {
                // The job gets the comment as edited in the dialog, not the session's original
                // one.
                DelayedCommitJob job = new DelayedCommitJob(mySessionData, dialog.getComment());
                job.schedule();
                PlatformUI.getWorkbench().getProgressService().showInDialog(null, job);
            }
        }
    }

    public void selectionChanged(SelectionChangedEvent event) {
        StructuredSelection selection = (StructuredSelection) myChangesView.getSite().getSelectionProvider().getSelection();
        Object[] elements = selection.toArray();
        // Needs exactly one selected element that adapts to both types; otherwise the action is
        // disabled.
        if (elements.length == 1 && elements[0] instanceof IAdaptable) {
            final UserChangeInfo changeInfo = ((IAdaptable) elements[0]).getAdapter(UserChangeInfo.class);
            final RemoteRunSessionData sessionData = ((IAdaptable) elements[0]).getAdapter(RemoteRunSessionData.class);
            if (changeInfo != null && sessionData != null) {
                // The fields are stored before the state check, so a rejected selection still
                // replaces the values run would use.
                this.myChangeInfo = changeInfo;
                this.mySessionData = sessionData;
                if(isStateAllowed()) {
                    this.setEnabled(true);
                    return;
                }
            }
        }
        setEnabled(false);
    }

    /**
     * Returns the section named by COMMENTS_DIALOG_SETTING_ID, creating it the first time it is
     * missing.
     */
    private IDialogSettings getSettings() {
        IDialogSettings dialogSettings = Activator.getDefault().getDialogSettings();
        IDialogSettings settings = dialogSettings.getSection(COMMENTS_DIALOG_SETTING_ID);
        if (settings == null) {
            return dialogSettings.addNewSection(COMMENTS_DIALOG_SETTING_ID);
        } else {
            return settings;
        }
    }

    private boolean isStateAllowed() {
        // A one-element array lets the anonymous Runnable hand its result back to this method.
        final boolean[] result = new boolean[] {false};
        // BusyIndicator.showWhile runs the check synchronously on the current thread with a busy
        // cursor, so result[0] is set before it is read.
        BusyIndicator.showWhile(myChangesView.getSite().getShell().getDisplay(),
                new Runnable() {
                    public void run() {
                        // Allowed means the commit has not already succeeded, as judged by
                        // ChangeStatusHelper.
                        result[0] = !ChangeStatusHelper.isCommitSucceed(mySessionData, myChangeInfo);
                    }
                }
        );
        return result[0];
    }
}
