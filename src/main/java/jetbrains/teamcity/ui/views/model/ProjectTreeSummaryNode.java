/*
 * A tree node holding only a parent and id, with no extra data.
 */
package jetbrains.teamcity.ui.views.model;

public class ProjectTreeSummaryNode extends ProjectTreeNode {

	protected ProjectTreeSummaryNode(ProjectTreeNode parent, String id) {
		super(parent, id);
	}
}
