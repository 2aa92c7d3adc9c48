package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.Constants;

/**
 * Opens (or brings to the front) the view of the watched projects.
 */
public class ViewWatchedMessagesAction extends ShowViewAction {

    public ViewWatchedMessagesAction() {
        // This goes through ShowViewAction, so a view that cannot open is logged and no dialog
        // appears.
        super("Watched Projects", Constants.Views.WATCHED_PROJECTS);
    }
}
