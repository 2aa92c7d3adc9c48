package jetbrains.teamcity.ui.views.model;

/**
 * The placeholder a tree view offers as its selection while it shows no tree or nothing is selected in it, so that
 * the selection is never empty and actions can tell this case from a real selection.
 */
public class ProjectTreeDummyNode extends ProjectTreeNode {

	/**
	 * One shared instance, so callers can test for it with ==.
	 */
	private static final ProjectTreeDummyNode INSTANCE = new ProjectTreeDummyNode();

	/**
	 * The private constructor keeps INSTANCE the only one.
	 */
	private ProjectTreeDummyNode() {
		super(null, "dummy"); //$NON-NLS-1$
	}

	public static ProjectTreeDummyNode getInstance() {
		return INSTANCE;
	}
}
