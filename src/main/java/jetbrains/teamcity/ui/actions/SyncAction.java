package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ui.TCSubscriberView;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Shows the local changes view (the outgoing changes of the working copies, command
 * jetbrains.teamcity.core.commands.viewLocalChanges). If the view was open already, its changes are scanned again.
 */
public class SyncAction extends Action {

  public SyncAction() {
    super("Local Changes"); //$NON-NLS-1$
  }

  @Override
  public void run() {
    IWorkbenchPage page = ShowViewAction.activePage();
    if (page == null) {
      return;
    }
    try {
      // This must be checked before showView, which opens the view. A view that was just opened is
      // not refreshed here.
      boolean wasOpen = page.findView(TCSubscriberView.VIEW_ID) != null;
      IViewPart view = page.showView(TCSubscriberView.VIEW_ID);
      // Without a configuration there is nothing to refresh, so an open view is only brought to
      // the front.
      if (wasOpen && view instanceof TCSubscriberView && ((TCSubscriberView) view).getConfig() != null) {
        new RefreshParticipantAction(((TCSubscriberView) view).getConfig()).run();
      }
    } catch (PartInitException e) {
      // A view that cannot be created is only logged.
      Activator.getDefault().getLog().log(Util.createStatus(e));
    }
  }
}
