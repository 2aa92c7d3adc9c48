/*
 * Logs the snapshot on to the TeamCity server named in the settings, as a job under the TeamCity
 * scheduling rule. Progress goes to the monitor passed in, or to the job's own monitor if none was
 * given, and subTask and done are posted to the display thread. The job returns OK without logging
 * on when the snapshot is already logged in or logging in, and turns any failure into a CANCEL
 * status.
 */
package jetbrains.teamcity.core.jobs;

import java.net.URL;
import java.text.MessageFormat;

import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.TeamCityState;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.EclipseIDESettings;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

public class LoginJob extends Job{
	private final TeamCitySnapshot4Eclipse mySnapshot;
	private final Display myDisplay;
	private final EclipseIDESettings mySettings;

	private IProgressMonitor myProgressMonitor;
	
	public LoginJob(TeamCitySnapshot4Eclipse snapshot, Display display, EclipseIDESettings settings, IProgressMonitor progressMonitor) {
		super(jetbrains.teamcity.core.Messages.getString("LoginJob.name")); //$NON-NLS-1$
		mySnapshot = snapshot;
		myDisplay = display;
		mySettings = settings;
		myProgressMonitor = progressMonitor;
		setRule(Constants.TEAMCITY_SCHEDULING_RULE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Without a supplied monitor the job's own is used, so every later isCanceled, subTask and
		// done call goes to it.
		if (myProgressMonitor == null){
			myProgressMonitor = monitor;
		}
		if (myProgressMonitor.isCanceled()){
			return Status.CANCEL_STATUS;
		}
		try {
			if (myDisplay != null && !myDisplay.isDisposed()){
				myDisplay.asyncExec(new Runnable(){
					public void run() {
						myProgressMonitor.subTask(MessageFormat.format(
								jetbrains.teamcity.core.Messages.getString("LoginJob.logging.step.name"), //$NON-NLS-1$
								mySettings.getServerUrl()));
					}});
			}

			try {
				// Prevent double login
				if (mySnapshot.getState() == TeamCityState.LOGGED_IN ||
						mySnapshot.getState() == TeamCityState.LOGGING_IN){
					return Status.OK_STATUS;
				}
				URL url = new URL(mySettings.getServerUrl());
				mySnapshot.logon(url, mySettings.getLogin(), mySettings.getPassword());
				Activator.getDefault().setLastLoggedServer(mySettings);
				// A cancel noticed here skips only the snapshot update; the logon and the recorded
				// server are kept.
				if (myProgressMonitor.isCanceled()){
					return Status.CANCEL_STATUS;
				}
				mySnapshot.scheduleUpdate();
			} catch (IncompatiblePluginError err){
				return Util.createStatus(IStatus.CANCEL, err);
			} catch (Throwable e){
				mySnapshot.logout();
				return Util.createStatus(IStatus.CANCEL, e);
			}
		} finally {
			if (myDisplay != null && !myDisplay.isDisposed()){
				myDisplay.asyncExec(new Runnable(){

					public void run() {
						// Because of asyncExec this may run after run has returned, and an
						// SWTException from a disposed workbench is swallowed.
						try {
							myProgressMonitor.done();
						}
						/*
						 * Workbench was disposed.
						 */
						catch (SWTException ignored){}
					}});
			}
		}

		return Status.OK_STATUS;
	}

}
