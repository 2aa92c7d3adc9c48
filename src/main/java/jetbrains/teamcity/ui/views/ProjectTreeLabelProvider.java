/*
 * Fills a GroupTreeItemInfo for each node of the project tree rather than returning a single text.
 * Empty-tree nodes get a message and a fixed image, and project nodes get only a message. Build
 * configuration nodes get an image, a title, a coloured detail line and a tooltip, with the line
 * built by getDetails. Any other element leaves the info untouched.
 */
package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.ui.StatusUtil;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeEmptyNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeProjectNode;
import jetbrains.teamcity.ui.views.tree.GroupTreeItemInfo;
import jetbrains.teamcity.ui.views.tree.IGroupTreeLabelProvider;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Labels of the watched projects tree: a project is a group named after it; a build configuration shows its status
 * image (or the investigation image), its name, and a line with its running builds, the investigation or fix in
 * progress, and the outcome of its last build.
 */
public class ProjectTreeLabelProvider extends LabelProvider implements IGroupTreeLabelProvider {

  /**
   * Used only to look up system colours, which belong to the display and are not disposed here.
   */
  private final Display myDisplay;

  public ProjectTreeLabelProvider(final Display display) {
    myDisplay = display;
  }

  public void fillElementInfo(final Object element, final GroupTreeItemInfo info) {
    if (element instanceof ProjectTreeEmptyNode) {
      final ProjectTreeEmptyNode node = (ProjectTreeEmptyNode) element;
      // NO_PROJECTS means nothing is watched; any other empty type means there are no build
      // configurations to show.
      info.message = node.getType() == ProjectTreeEmptyNode.NO_PROJECTS
                     ? "No watched build configurations" //$NON-NLS-1$
                     : "No build configurations"; //$NON-NLS-1$
      info.messageColor = myDisplay.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
      info.image = SharedImages.getImageByPath("icons/tc/unknown.png"); //$NON-NLS-1$
    } else if (element instanceof ProjectTreeProjectNode) {
      // Project nodes set only the message; the title, image and colour keep whatever the info
      // already holds.
      info.message = ((ProjectTreeProjectNode) element).getName();
    } else if (element instanceof ProjectTreeBuildTypeNode) {
      final ProjectTreeBuildTypeNode node = (ProjectTreeBuildTypeNode) element;
      final BuildType type = node.getBuildType();
      info.image = StatusUtil.getImage(type);
      info.title = node.getName();
      info.message = getDetails(type);
      // Dark red marks a failed configuration that nobody has taken; a configuration that is
      // failed but taken, or not failed at all, shows dark grey.
      info.messageColor = myDisplay.getSystemColor(StatusUtil.isFailed(type) && !StatusUtil.hasResponsibility(type)
                                                   ? SWT.COLOR_DARK_RED : SWT.COLOR_DARK_GRAY);
      // The tooltip puts the full name first and the detail line beneath it; with no details it
      // holds only the full name.
      info.tooltip = info.message != null ? type.getFullName() + "\n" + info.message : type.getFullName(); //$NON-NLS-1$
    }
  }

  private static String getDetails(final BuildType type) {
    final List<String> parts = new ArrayList<String>();
    final List<String> running = new ArrayList<String>();
    for (Build build : type.getRunningBuilds()) {
      // Personal builds are left out of the running list.
      if (!build.isPersonal()) {
        running.add("#" + build.getBuildNumber()); //$NON-NLS-1$
      }
    }
    if (!running.isEmpty()) {
      // For example, running builds 41 and 42 give "Running #41, #42".
      parts.add("Running " + String.join(", ", running)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Investigation or fix text, added only when StatusUtil returns one.
    final String comment = StatusUtil.getComment(type);
    if (comment != null) {
      parts.add(comment);
    }
    final Build last = type.getLastChangesFinished();
    if (last != null) {
      // A last build with no status descriptor, or a descriptor with no text, shows just its
      // number.
      final String text = last.getStatusDescriptor() != null ? last.getStatusDescriptor().getText() : null;
      // For example, build 40 with the text "Tests failed: 2" gives "#40 Tests failed: 2".
      parts.add(text != null ? String.format("#%s %s", last.getBuildNumber(), text) : "#" + last.getBuildNumber()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Parts are joined with " | ", for example "Running #41 | #40 Tests failed: 2". With no parts
    // the result is null, which leaves the message empty and the tooltip as the full name alone.
    return parts.isEmpty() ? null : String.join(" | ", parts); //$NON-NLS-1$
  }

}
