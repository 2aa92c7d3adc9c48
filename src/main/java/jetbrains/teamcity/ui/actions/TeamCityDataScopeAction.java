/*
 * Check-box action that switches whether the build summary is filtered to opened projects; the IDE
 * object's flag holds the state, and this action mirrors and updates it.
 */
package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class TeamCityDataScopeAction extends Action {
    public static final String ACTION_NAME = "Filter by opened projects";
    private static TeamCityDataScopeAction ourDefault;

    /**
     * Creates the shared instance on its first call; the constructor stays public, so other
     * instances can exist, each reading the current flag.
     */
    public static TeamCityDataScopeAction getDefault() {
        if (ourDefault == null) {
            ourDefault = new TeamCityDataScopeAction();
        }
        return ourDefault;
    }

    public TeamCityDataScopeAction() {
        super(ACTION_NAME, IAction.AS_CHECK_BOX);
        setImageDescriptor(SharedImages.getImageDescriptorByPath("icons/clcl16/workspace_filters.png"));
        // The initial check state mirrors the IDE's current filter flag.
        setChecked(Activator.getDefault().getIDE().isFilterSummaryByCurrentProject());
    }

    @Override
    public void run() {
        Activator.getDefault().getIDE().setFilterSummaryByCurrentProject(isChecked());
        // Sets the sample paths to their current value after the flag changes, so whatever
        // setSamplePaths does runs under the new filter.
        Activator.getDefault().getIDE().setSamplePaths(Activator.getDefault().getIDE().getSamplePaths());
    }
}
