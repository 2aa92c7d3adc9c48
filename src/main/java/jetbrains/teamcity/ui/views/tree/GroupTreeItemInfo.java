package jetbrains.teamcity.ui.views.tree;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * What an item of a {@link GroupTreeViewer} shows for its element: a title line, a message line with an optional
 * error part that runs an action when clicked, an image and a tooltip, with their fonts and colors. A
 * <code>null</code> field is not shown (or the item's own font and color are used).
 * {@link IGroupTreeLabelProvider#fillElementInfo(Object, GroupTreeItemInfo)} fills it.
 */
public class GroupTreeItemInfo {
	/**
	 * Plain public fields: the label provider writes them and the item reads them.
	 */
	public String title;
	public Font titleFont;
	public Color titleColor;

	public String message;
	public Font messageFont;
	public Color messageColor;

	public String errorMessage;
	public Color errorColor;
	public Runnable errorAction;

	/**
	 * The image's bounds also size the item's image area (see ChangeItem.computeImageSize).
	 */
	public Image image;
	public String tooltip;
}
