package jetbrains.teamcity.ui.views.tree;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.ui.views.model.ProjectTreeChangeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeResourceNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.FormColors;

/**
 * Makes the item of a {@link GroupTreeViewer} element: a {@link ChangeItem} for a change with files, a
 * {@link NodeItem} for any other group, a {@link ResourceItem} for a file of a change and a {@link LeafItem} for any
 * other element.
 * <p>
 * The items never take the focus themselves: the viewer's own control holds it and handles the keys.
 */
public class NodeFactory {

	/**
	 * Only static use; there are no instances.
	 */
	private NodeFactory() {
	}

	/**
	 * @param group whether the element has children shown below its item
	 */
	public static GroupTreeItem createNode(Composite parent, Object element, GroupTreeItemInfo info, boolean group) {
		// Only group items take the form colors, from the display's shared toolkit.
		if (group) {
			FormColors colors = Activator.getDefault().getFormToolkit(parent.getDisplay()).getColors();
			// A change node becomes a ChangeItem only when it has children; without them it is a
			// plain LeafItem.
			if (element instanceof ProjectTreeChangeNode) {
				return new ChangeItem(parent, SWT.NO_FOCUS, colors, info);
			}
			return new NodeItem(parent, SWT.NO_FOCUS, colors, info);
		}
		// A resource node becomes a ResourceItem only as a leaf; as a group it is a NodeItem.
		if (element instanceof ProjectTreeResourceNode) {
			return new ResourceItem(parent, SWT.NO_FOCUS, info);
		}
		return new LeafItem(parent, SWT.NO_FOCUS, info);
	}
}
