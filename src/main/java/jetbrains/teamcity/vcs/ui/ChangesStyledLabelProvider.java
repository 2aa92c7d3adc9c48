package jetbrains.teamcity.vcs.ui;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.team.ui.synchronize.ISynchronizeModelElement;
import org.eclipse.ui.PlatformUI;

/**
 * The styled twin of {@link ChangesControl.ChangesBaseLabelProvider} for the changes tree of the remote-run
 * wizard: the same texts and images, with the location part that follows a resource's name in the qualifier
 * style, and the workbench's label decorations.
 */
public class ChangesStyledLabelProvider extends DecoratingStyledCellLabelProvider implements ILabelProvider {

  static class StyledProvider extends ChangesControl.ChangesBaseLabelProvider implements
      DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    public StyledString getStyledText(Object element) {
      String text = getText(element);
      if (text == null) {
        return new StyledString();
      }
      StyledString out = new StyledString(text);
      // Only synchronize model elements carry a resource; other elements stay unstyled.
      IResource resource = element instanceof ISynchronizeModelElement ? ((ISynchronizeModelElement) element).getResource() : null;
      if (resource != null) {
        int nameLength = resource.getName().length();
        // For name "A.java" and text "A.java src/foo", everything from index 6 on is
        // qualifier-styled. Text that doesn't start with the name, or equals it, stays plain.
        if (text.startsWith(resource.getName()) && text.length() > nameLength) {
          out.setStyle(nameLength, text.length() - nameLength, StyledString.QUALIFIER_STYLER);
        }
      }
      return out;
    }
  }

  public ChangesStyledLabelProvider() {
    // No decoration context is passed.
    super(new StyledProvider(), PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(), null);
  }

  public String getText(Object element) {
    // The plain text is the styled text's string, so both forms show the same words.
    return getStyledText(element).getString();
  }
}
