/*
 * Refreshes the participant held by the page configuration. For a model participant it refreshes
 * the synchronization context over the scope's mappings in a background job. For a subscriber
 * participant it hands off to that participant's own refresh over its resources. Other
 * participants, and a model participant that has no context, are left alone.
 */
package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.SharedImages;

import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.team.core.mapping.ISynchronizationContext;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ModelSynchronizeParticipant;
import org.eclipse.team.ui.synchronize.SubscriberParticipant;
import org.jetbrains.annotations.NotNull;

/**
 * Scans the local changes again: refreshes the subscriber of the page's participant (in a job of the
 * synchronize family, which the page shows as busy), over all the resources the participant shows.
 */
public class RefreshParticipantAction extends Action {
  private final ISynchronizePageConfiguration myConfiguration;

  public RefreshParticipantAction(@NotNull ISynchronizePageConfiguration configuration) {
    super("Refresh", SharedImages.getImageDescriptorByPath("icons/common/refresh.gif")); //$NON-NLS-1$ //$NON-NLS-2$
    setToolTipText("Scan the local changes again"); //$NON-NLS-1$
    myConfiguration = configuration;
  }

  @Override
  public void run() {
    ISynchronizeParticipant participant = myConfiguration.getParticipant();
    if (participant instanceof ModelSynchronizeParticipant) {
      ModelSynchronizeParticipant modelParticipant = (ModelSynchronizeParticipant) participant;
      final ISynchronizationContext context = modelParticipant.getContext();
      if (context != null) {
        // The mappings are read now, on the calling thread, so the job refreshes the scope as it
        // stood when the action ran.
        final ResourceMapping[] mappings = context.getScope().getMappings();
        // the context itself: the participant's refresh would bring up the Synchronize view and its perspective
        Job job = new Job(getToolTipText()) {
          @Override
          protected IStatus run(IProgressMonitor monitor) {
            try {
              context.refresh(mappings, monitor);
              return Status.OK_STATUS;
            } catch (CoreException e) {
              // A failed refresh ends the job with the exception's status, and the job framework
              // reports that status instead of the action throwing.
              return e.getStatus();
            }
          }

          @Override
          public boolean belongsTo(Object family) {
            // Belonging to this family lets the synchronize page and anything waiting on
            // synchronize operations treat this job as one of its own, for example by showing the
            // page as busy.
            return ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family);
          }
        };
        // schedule returns at once, and the refresh runs later on a worker thread, so run never
        // blocks the UI.
        job.schedule();
      }
    } else if (participant instanceof SubscriberParticipant) {
      SubscriberParticipant subscriberParticipant = (SubscriberParticipant) participant;
      // The action's label is used for both the short and the long task name. The workbench site
      // ties the refresh's progress to the page's part.
      subscriberParticipant.refresh(subscriberParticipant.getResources(), getText(), getText(),
          myConfiguration.getSite().getWorkbenchSite());
    }
  }
}
