/*
 * Runs background actions for the TeamCity plugin as Eclipse jobs, but only while the plugin
 * snapshot reports a logged-in state. Each job runs its action through the snapshot's process
 * manager and turns any recorded problem or thrown error into a WARNING status instead of failing.
 * All jobs share one scheduling rule and report this alarm as their family, which lets
 * cancelAllRequests find them. Call dispose last: it cancels pending jobs and then marks the alarm
 * so that later requests are ignored.
 */
package jetbrains.teamcity;

import java.text.MessageFormat;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.IdeAlarm;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamCityState;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.jetbrains.annotations.Nullable;

@Deprecated
public class EclipseIDEAlarm implements IdeAlarm {  
  
  /**
   * Volatile because dispose and addRequest may run on different threads; once true, it is never
   * reset.
   */
  private volatile boolean myIsDisposed;

  public void addRequest(@Nullable final Runnable action, int delay, @Nullable String taskName) {
    // With no progress service and user false, the job becomes a system job unless taskName is
    // "Update Summary".
    addRequest(action, delay, taskName, null, false);
  }


  /**
   * Schedules the action as a job while logged in. If a progress service is given,
   * the job is scheduled through it; user-visible jobs are not marked as system jobs.
   */
  public void addRequest(@Nullable final Runnable action, int delay, @Nullable String taskName, @Nullable IProgressService service, boolean user) {
    // Requests made while not logged in, or before the activator and snapshot exist, are dropped
    // without notice.
    if (!inProcessing()) return;
    if (action == null) return;
    if (myIsDisposed) return;
    boolean isUpdate = false;
    if (taskName == null) {
      taskName = jetbrains.teamcity.core.Messages.getString("TeamCityIDEAlarm.system.job.name");
    } else if ("Update Summary".equals(taskName)) {
      isUpdate = true;
      taskName = jetbrains.teamcity.core.Messages.getString("TeamCityIDEAlarm.update.summary.job.name");
    }
    
    final String finalTaskName = taskName;
    Job job =   
    	new Job(finalTaskName) {
    		

    		@Override
    		protected IStatus run(IProgressMonitor monitor) {
    			try {
    		    if (monitor.isCanceled())
    		      Debug.getInstance().log( 
    		                              "jetbrains.teamcity.core/debug/platform",
    		                              MessageFormat.format("TeamCityIDEAlarm: Job \"{0}\" execution canceled", this)); //$NON-NLS-1$
              else {
                final TeamCitySnapshot snapshot = Activator.getDefault().getSnapshot();
                // Clears any earlier problem first, so that only a problem raised by this action
                // produces the warning below.
                snapshot.setProblem(null);
                snapshot.getProcessManager().performAction(action, finalTaskName, ConnectionStatusListener.ErrorProcessingKind.RETHROW);
                // The action may record a problem instead of throwing; it is reported as a WARNING
                // status that carries the problem itself.
                if (snapshot.getProblem() != null) return new Status(IStatus.WARNING, 
              		  "jetbrains.teamcity.core", 0, snapshot.getProblem().getMessage(), snapshot.getProblem());
              }
            } catch (Throwable th) {          
            	// Every Throwable, including errors, becomes a WARNING; a null message falls back
            	// to the fixed text.
            	return new Status(IStatus.WARNING, 
            		  "jetbrains.teamcity.core", 0, 
            		  th.getMessage() != null ? th.getMessage() : "Unexpected error", th);
            }

            return Status.OK_STATUS;			      
          }

          @Override
          public boolean belongsTo(Object family) {
            // Ties the job to this alarm instance so that Job.getJobManager().find(this) in
            // cancelAllRequests returns it.
            return family == EclipseIDEAlarm.this;
          }

    	};
      job.setRule(Constants.TEAMCITY_SCHEDULING_RULE);    	
    	// A system job only when all three hold: not an update, not user-requested, no service;
    	// for example addRequest(a, 0, null) yields a system job.
    	if (!isUpdate && !user && service == null) job.setSystem(true); else job.setSystem(false);
      if (service != null) {
        if (service instanceof IWorkbenchSiteProgressService)
          ((IWorkbenchSiteProgressService)service).schedule(job, delay, false);
        else {
          // Other progress services only show the job in a dialog with no parent shell, so the job
          // is still scheduled here.
          service.showInDialog(null, job); 
          job.schedule(delay);
        }
      } else
        job.schedule(delay);
	}

  private boolean inProcessing() {
    return Activator.getDefault() != null && 
           Activator.getDefault().getSnapshot() != null &&
           TeamCityState.LOGGED_IN == Activator.getDefault().getSnapshot().getState();           
  }


  public void cancelAllRequests() {
    Util.cancelJobs(Job.getJobManager().find(this));
  }


  /* (non-Javadoc)
   * @see jetbrains.buildServer.IdeAlarm#dispose()
   */
  public void dispose() {
    // Pending jobs are cancelled before the flag is set; afterwards addRequest returns early.
    cancelAllRequests();
    myIsDisposed = true;
  }

}
