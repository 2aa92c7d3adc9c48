package jetbrains.teamcity.ui.views.model;

/**
 * A stub class - provides additional info why node (project, config, change) is empty
 *
 */
public class ProjectTreeEmptyNode extends ProjectTreeNode {
	public static final int NO_CONFIGURATIONS = 1;
	public static final int NO_PROJECTS = 2;
	public static final int NO_BUILDS = 3;
	public static final int NO_CHANGES = 4;
	
	/**
	 * Stays 0, which matches none of the constants, until setType is called.
	 */
	private int myType;

	protected ProjectTreeEmptyNode(ProjectTreeNode parent, String id) {
		// The id is prefixed; for example, the placeholder under the today group gets
		// "empty:today".
		super(parent,"empty:"+ id); //$NON-NLS-1$
	}
	
	/**
	 * @see ProjectTreeEmptyNode#NO_BUILDS
	 * @see ProjectTreeEmptyNode#NO_CONFIGURATIONS
	 * @see ProjectTreeEmptyNode#NO_PROJECTS
	 * @see ProjectTreeEmptyNode#NO_CHANGES
	 * @param emptyType
	 */
	public void setType(int emptyType) {
		myType = emptyType;
	}
	
	public int getType() {
		return myType;
	}	
}
