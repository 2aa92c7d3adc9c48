package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.Constants;

/**
 * Opens (or brings to the front) the "My Changes" view of the user's changes and personal changes.
 */
public class ViewPersonalMessagesAction extends ShowViewAction {

    public ViewPersonalMessagesAction() {
        // This goes through ShowViewAction, so a view that cannot open is logged and no dialog
        // appears.
        super("My Changes", Constants.Views.CHANGES);
    }
}
