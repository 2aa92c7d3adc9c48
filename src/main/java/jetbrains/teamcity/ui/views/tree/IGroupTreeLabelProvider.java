package jetbrains.teamcity.ui.views.tree;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * A label provider of a {@link GroupTreeViewer} that describes an element with more than a text and an image.
 */
public interface IGroupTreeLabelProvider extends ILabelProvider {

	/**
	 * Fills the info with what the item of the element shows.
	 */
	void fillElementInfo(Object element, GroupTreeItemInfo info);
}
