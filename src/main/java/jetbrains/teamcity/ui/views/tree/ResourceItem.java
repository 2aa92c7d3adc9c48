/*
 * Leaf row for a resource node, indented 15 pixels beyond other leaves, that draws the bottom
 * separator only under the last child of its parent. Double-clicking a file opens a content
 * comparison.
 */
package jetbrains.teamcity.ui.views.tree;

import java.util.Collection;

import jetbrains.teamcity.ui.IStorageComparable;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.actions.CompareContentAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeResourceNode;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ResourceItem extends LeafItem {

	public ResourceItem(Composite parent, int style, GroupTreeItemInfo data) {
		super(parent, style, data);
	}

	@Override
	protected int getIndent() {
		return super.getIndent() + 15;
	}

	@Override
	protected Color getBottomBorderColor() {
		if (!isLast()) {
			return null;
		}
		return super.getBottomBorderColor();
	}

	@Override
	protected boolean handleMouseDoubleClick(Event event) {
		// Relies on the widget data being a ProjectTreeResourceNode; directories, and files that
		// do not adapt to IStorageComparable, do nothing. The comparison runs later on the
		// workbench display thread.
		ProjectTreeResourceNode node = (ProjectTreeResourceNode) getData();
		if (!node.isDirectory()) {
			final IStorageComparable comparable = (IStorageComparable) node
					.getAdapter(IStorageComparable.class);
			if (comparable != null) {
				UIUtil.getWorkbenchShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						new CompareContentAction(comparable).run();
					};
				});
			}
		}
		return false;
	}

	/**
	 * Compares against the last element of the parent's children in the collection's iteration
	 * order, using equals.
	 */
	private boolean isLast() {
		Collection<ProjectTreeNode> children = ((ProjectTreeResourceNode) getData()).getParent().getChildren();
		ProjectTreeNode latest = children.toArray(new ProjectTreeNode[children.size()])[children.size() - 1];
		return latest.equals(getData());
	}

	@Override
	protected int getBottomMargin() {
		return super.getBottomMargin();
	}

	@Override
	protected int getTopMargin() {
		return super.getTopMargin();
	}

}
