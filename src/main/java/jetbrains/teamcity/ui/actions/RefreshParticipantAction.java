package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.SharedImages;

import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.jface.action.Action;
import org.eclipse.team.core.mapping.ISynchronizationContext;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ModelSynchronizeParticipant;
import org.eclipse.team.ui.synchronize.SubscriberParticipant;
import org.jetbrains.annotations.NotNull;

/**
 * Scans the local changes again: refreshes the subscriber of the page's participant (in a job of the
 * synchronize framework), over all the resources the participant shows.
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
      ISynchronizationContext context = modelParticipant.getContext();
      if (context != null) {
        ResourceMapping[] mappings = context.getScope().getMappings();
        modelParticipant.refresh(myConfiguration.getSite().getWorkbenchSite(), mappings);
      }
    } else if (participant instanceof SubscriberParticipant) {
      SubscriberParticipant subscriberParticipant = (SubscriberParticipant) participant;
      subscriberParticipant.refresh(subscriberParticipant.getResources(), getText(), getText(),
          myConfiguration.getSite().getWorkbenchSite());
    }
  }
}
