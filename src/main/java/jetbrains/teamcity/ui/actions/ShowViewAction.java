package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Shows a view in the active workbench page (opening it if needed), on the UI thread (at once when called there).
 */
abstract class ShowViewAction extends Action {
    private final String myViewId;

    ShowViewAction(String text, String viewId) {
        super(text);
        myViewId = viewId;
    }

    @Override
    public void run() {
        UIUtil.execUI(new Runnable() {
            public void run() {
                IWorkbenchPage page = activePage();
                // Nothing is shown when the workbench has no window or the window has no page.
                if (page == null) {
                    return;
                }
                try {
                    page.showView(myViewId);
                } catch (PartInitException e) {
                    // A view that cannot be created is written to the plug-in log, and no dialog
                    // is shown.
                    Activator.getDefault().getLog().log(Util.createStatus(IStatus.ERROR, e));
                }
            }
        }, false);
    }

    /** The active page of the active workbench window, or of the first one when none is active; null if there is none. */
    static IWorkbenchPage activePage() {
        IWorkbenchWindow window = UIUtil.getActiveWorkbenchWindow();
        // When no window is active, the first open window is used. With no window at all the
        // result is null.
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        return window != null ? window.getActivePage() : null;
    }
}
