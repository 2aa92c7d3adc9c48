/*
 * Action that opens the TeamCity test view in the active workbench page and hands it the chosen
 * build, optionally with a test ID. It does nothing when there is no active window or page. A
 * failure to open the view is logged rather than thrown.
 */
package jetbrains.teamcity.ui.actions;

import jetbrains.buildServer.Build;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.ui.views.TestView;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.Nullable;

public class ViewTestsAction extends Action {
  private Build myBuild;

  /**
   * Creates the action with no build; setBuild supplies one later.
   */
  public ViewTestsAction() {
    super(Messages.getString("ViewTestsAction.name"));
    setImageDescriptor(SharedImages.getImageDescriptorByPath("icons/tc/Tests_view_action.png"));
  }

  public ViewTestsAction(Build build) {
    this();
    setBuild(build);
  }

  /**
   * Enables the action only while a build is set.
   */
  public void setBuild(@Nullable Build build) {
    myBuild = build;
    setEnabled(myBuild != null);
  }

  @Override
  public void run() {
    final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null && window.getActivePage() != null) {
      try {
        final TestView view = (TestView) window.getActivePage().showView("jetbrains.teamcity.ui.TestView");
        view.setBuild(myBuild);
      } catch (PartInitException e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", e);
      }
    }
  }

  /**
   * Same as run() but also passes testID to the view.
   */
  public void run(int testID) {
    final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null && window.getActivePage() != null) {
      try {
        final TestView view = (TestView) window.getActivePage().showView("jetbrains.teamcity.ui.TestView");
        view.setBuild(myBuild, testID);
      } catch (PartInitException e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", e);
      }
    }
  }
}
