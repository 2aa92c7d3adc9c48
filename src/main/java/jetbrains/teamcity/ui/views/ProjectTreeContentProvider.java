package jetbrains.teamcity.ui.views;

import java.util.Collection;

import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The content of the TeamCity tree views: the children of a {@link ProjectTreeNode}, with the input (the summary
 * node) as the root. A build configuration is a leaf of the tree: its builds are shown by the view's details part.
 */
public class ProjectTreeContentProvider implements ITreeContentProvider {

  private static final Object[] NO_CHILDREN = new Object[0];

  public Object[] getElements(final Object inputElement) {
    // The input itself is not shown; its children are the roots of the tree.
    return getChildren(inputElement);
  }

  public Object[] getChildren(final Object parentElement) {
    if (!isGroup(parentElement)) {
      return NO_CHILDREN;
    }
    final Collection<ProjectTreeNode> children = ((ProjectTreeNode) parentElement).getChildren();
    return children.toArray(new Object[children.size()]);
  }

  public Object getParent(final Object element) {
    if (element instanceof ProjectTreeNode) {
      return ((ProjectTreeNode) element).getParent();
    }
    return null;
  }

  public boolean hasChildren(final Object element) {
    // Must agree with getChildren; otherwise a build configuration would get an expander that
    // opens onto nothing.
    return isGroup(element) && ((ProjectTreeNode) element).hasChildren();
  }

  private static boolean isGroup(final Object element) {
    // Build configuration nodes are tree nodes too, but are always leaves, whatever children they
    // hold.
    return element instanceof ProjectTreeNode && !(element instanceof ProjectTreeBuildTypeNode);
  }
}
