package jetbrains.teamcity.ui.actions;

/**
 * Opens the workbench's Error Log view, where the plug-in logs what went wrong (a failed commit, for example).
 */
public class ShowLogViewAction extends ShowViewAction {
    /**
     * If this view cannot be opened, ShowViewAction logs the PartInitException.
     */
    private static final String ERROR_LOG_VIEW_ID = "org.eclipse.pde.runtime.LogView"; //$NON-NLS-1$

    public ShowLogViewAction() {
        super("Show Error Log", ERROR_LOG_VIEW_ID);
    }
}
