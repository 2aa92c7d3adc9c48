/*
 * Collapses every node of a tree viewer, usable both as a plain action and as a view action
 * delegate. The viewer comes either from the constructor or from init, which takes the view's
 * selection provider when it is a TreeViewer. Redraw is switched off before collapsing and back on
 * afterwards, under a busy cursor.
 */
package jetbrains.teamcity.ui.actions;

import jetbrains.teamcity.SharedImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class CollapseAllAction extends Action implements IViewActionDelegate {
  private TreeViewer viewer;

  public CollapseAllAction() {
    super("Collapse All", SharedImages.getImageDescriptorByPath("icons/common/collapse.gif"));
  }

  public CollapseAllAction(TreeViewer viewer) {
    this();
    this.viewer = viewer;
  }

  public void run() {
    // Turning redraw off avoids repainting the tree for each collapsed node; it is switched back
    // on inside the same runnable once collapseAll returns.
    viewer.getTree().setRedraw(false);
    BusyIndicator.showWhile(viewer.getControl().getShell().getDisplay(),
        new Runnable() {
          public void run() {
            viewer.collapseAll();
            viewer.getTree().setRedraw(true);
          }
        }
    );
  }

  public void init(IViewPart view) {
    if (view.getViewSite().getSelectionProvider() instanceof TreeViewer) {
      // The viewer is set only if the view's selection provider is a TreeViewer; otherwise the
      // field keeps its earlier value.
      viewer = (TreeViewer) view.getViewSite().getSelectionProvider();
    }
  }

  public void run(IAction action) {
    run();
  }

  /**
   * Selection does not affect this action, so nothing is done here.
   */
  public void selectionChanged(IAction action, ISelection selection) {
  }
}
