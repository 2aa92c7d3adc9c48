package jetbrains.teamcity.ui.views;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledString;

/**
 * The styled labels of the patches view: a patch shows its comment, then its date and author in the decoration
 * colours; a file shows its name, then its revision.
 */
public class PatchesStyledLabelProvider extends DelegatingStyledCellLabelProvider implements ILabelProvider {

    public PatchesStyledLabelProvider() {
        super(new StyledProvider());
    }

    public String getText(Object element) {
        // The plain text is the styled text without its styles, so both labels always agree.
        return getStyledStringProvider().getStyledText(element).getString();
    }

    private static class StyledProvider extends PatchesView.BaseLabelProvider implements IStyledLabelProvider {

        public StyledString getStyledText(Object element) {
            final String[] elements = getTextElements(element);
            // The first element is the main text; no elements gives an empty label.
            final StyledString text = new StyledString(elements.length > 0 ? String.valueOf(elements[0]) : "");
            for (int i = 1; i < elements.length; i++) {
                // Null or empty later elements add nothing, not even a divider. The second element
                // is drawn in the decoration style, any further ones in the qualifier style.
                if (elements[i] != null && elements[i].length() > 0) {
                    text.append(FIELD_DIVIDER).append(elements[i], i == 1 ? StyledString.DECORATIONS_STYLER : StyledString.QUALIFIER_STYLER);
                }
            }
            return text;
        }

        public String getText(Object element) {
            return getStyledText(element).getString();
        }
    }
}
