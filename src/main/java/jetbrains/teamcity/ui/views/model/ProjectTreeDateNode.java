package jetbrains.teamcity.ui.views.model;

/**
 * Virtual node for grouping changes by date
 *
 */
public class ProjectTreeDateNode extends ProjectTreeNode {

	/**
	 * These are the ids of the three group nodes that createChangesTree builds.
	 */
	public static final String TODAY = "today";
	public static final String YESTERDAY = "yesterday";
	public static final String OLDER = "older";

	/**
	 * @param parent
	 * @param id
	 */
	public ProjectTreeDateNode(ProjectTreeNode parent, String id) {
		super(parent, id);
	}

}
