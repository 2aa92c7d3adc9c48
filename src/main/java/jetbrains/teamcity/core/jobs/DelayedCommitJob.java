/*
 * Runs a delayed commit of a stored remote-run change as an Eclipse job scheduled on the workspace
 * root. The first run saves any dirty editors over the session's paths and reschedules itself; the
 * next run commits instead. Before committing it updates the stored comment if it differs, then
 * commits inside a workspace operation, records NORMAL or FAILURE through ChangeStatusHelper and
 * asks the snapshot to update. A validation failure shows an error dialog and a tray notice, a
 * CoreException is logged and shown as a tray notice, and either status becomes the job result.
 */
package jetbrains.teamcity.core.jobs;

import java.io.IOException;

import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.core.util.ChangeStatusHelper;
import jetbrains.teamcity.ui.InformationalDialog;
import jetbrains.teamcity.ui.NotificationTray;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.ShowLogViewAction;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.Messages;
import jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.EditorPart;
import org.jetbrains.annotations.NotNull;

public class DelayedCommitJob extends Job {
	
	private final RemoteRunSessionData mySessionData;
	private final String myComment;
	/**
	 * Set on the first save attempt, so a rerun never tries to save again even if editors are
	 * still dirty, and goes on to commit.
	 */
	private boolean mySaveTried;
	
	public DelayedCommitJob(RemoteRunSessionData sessionData, String comment) {
		super(Messages.getString("DelayedCommitJob.name")); //$NON-NLS-1$
		Assert.isNotNull(sessionData);
		mySessionData = sessionData;
		// A null comment is replaced by the localized empty-comment text, so the trim and compare
		// in run never see null.
		if (comment != null){
			myComment = comment;
		} else {
			myComment = Messages.getString("DelayedCommitJob.empty.comment"); //$NON-NLS-1$ 
		}
		// Locking the workspace root keeps the job from running alongside other jobs whose rules
		// conflict with any workspace resource.
		setRule(ResourcesPlugin.getWorkspace().getRoot());
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor){
		EditorPart[] dirtyEditors = UIUtil.findDirtyEditors(mySessionData.getPaths().toArray(new String[mySessionData.getPaths().size()]));
		if (dirtyEditors.length > 0 && !mySaveTried){
			mySaveTried = true;
			int saved = UIUtil.saveEditors(dirtyEditors, monitor);
			
			// The delay is saved * 100 + 100 ms, so a result of 2 from saveEditors reschedules
			// after 300 ms and a result of 0 after 100 ms.
			schedule(saved * 100 + 100);//run again once the editors are saved; editors left unsaved are not saved again
			return Status.OK_STATUS;
		}
		
		// The one-element array lets the anonymous runnable hand the validation status back out,
		// since it can only capture final locals.
		final IStatus[] validationStatus = new IStatus[1];
		try {
			// Comments are compared trimmed, so " Fix " and "Fix" count as equal and no update is
			// sent.
			if (!mySessionData.getComment().trim().equals(myComment.trim())){
				ChangeStatusHelper.updateComment(mySessionData.getChangeId(), myComment.trim());
			}
			
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				
				public void run(IProgressMonitor monitor) throws CoreException {
					monitor.beginTask(null, 100);
					try {
						doCommit(mySessionData, monitor);
					} catch (ITCCommitter.ValidationException e) {
						validationStatus[0] = e.getStatus();
					} finally {
						// Scheduled in finally, so the snapshot refreshes whether the commit
						// succeeds, fails validation or throws.
						Activator.getDefault().getSnapshot().scheduleUpdate();
						monitor.done();
					}
				}
			}, monitor);
			if (validationStatus[0] != null){
				ChangeStatusHelper.setCommitStatus(mySessionData.getChangeId(),
						jetbrains.buildServer.messages.Status.FAILURE, validationStatus[0]);
				notifyValidationFailed(mySessionData, validationStatus[0]);
				return validationStatus[0];
			} else {
				ChangeStatusHelper.setCommitStatus(mySessionData.getChangeId(), jetbrains.buildServer.messages.Status.NORMAL, null);
			}
		} catch (CoreException e) {
			ChangeStatusHelper.setCommitStatus(mySessionData.getChangeId(), jetbrains.buildServer.messages.Status.FAILURE,
					e.getStatus());
			Activator.getDefault().getLog().log(
					e.getStatus());
			notifyCommitFailed(mySessionData, Messages.getString("DelayedCommitJob.commit.failed.notification.title"), e.getMessage()); //$NON-NLS-1$
			return e.getStatus();
		} finally {
			monitor.done();
		}
		
		return Status.OK_STATUS;
	}

	/**
	 * The dialog is opened asynchronously on the UI thread because the job runs off it; a tray
	 * notice follows for the same failure.
	 */
	private void notifyValidationFailed(RemoteRunSessionData sessionData, final IStatus status) {
		final String message = Messages.getString("DelayedCommitJob..commit.canceled.notification.message"); //$NON-NLS-1$

		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				InformationalDialog
				.openError(
						UIUtil.getWorkbenchShell(),
						Messages.getString("DelayedCommitJob..commit.canceled.dialog.title"), message, status, null); //$NON-NLS-1$
				
			}
		});
		notifyCommitFailed(mySessionData, Messages.getString("DelayedCommitJob.commit.canceled.notification.title"), message); //$NON-NLS-1$
	}

	/**
	 * The provider is released in finally after each attempt, and IOException or
	 * ClassNotFoundException from loading the change by id are rethrown as TeamException.
	 */
	private void doCommit(@NotNull RemoteRunSessionData sessionData, @NotNull IProgressMonitor monitor)
			throws ITCCommitter.ValidationException, TeamException {
		TCWorkspaceRemoteRunProvider workspaceProvider = Activator.getDefault().getProvider();
		try {
			workspaceProvider.doCommit(RemoteRunManager2.load(sessionData.getChangeId()), monitor);
		} catch (IOException e) {
			throw new TeamException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new TeamException(e.getMessage(), e);
		} finally {
			workspaceProvider.release();
		}
	}

	/**
	 * Does nothing when the workbench has no windows; otherwise posts an auto-hiding tray entry
	 * whose text is the session comment, a newline, then the message, with an action that opens
	 * the log view.
	 */
	private static void notifyCommitFailed(final RemoteRunSessionData sessionData, final String title, final String message) {
		final IWorkbenchWindow[] workbenchWindows = Activator.getDefault().getWorkbench().getWorkbenchWindows();
		if (workbenchWindows != null && workbenchWindows.length > 0){
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					NotificationTray tray = NotificationTray.getTray(UIUtil.getWorkbenchShell());
					tray.show(new NotificationTray.ITrayEntry() {

						public boolean isAutohide() {
							return true;
						}

						public String getTitle() {
							return title;
						}

						public String getMessage() {
							return String.format("%s\n%s", sessionData.getComment(), message); //$NON-NLS-1$
						}

						public Image getIcon() {
							return SharedImages.getImageByPath("icons/common/error.gif"); //$NON-NLS-1$
						}

						public IAction[] getActions() {
							return new IAction[] {new ShowLogViewAction()};
						}
					});
				}});
		}
	}
}
