package jetbrains.teamcity.ui.views.model;

import jetbrains.buildServer.BuildProject;
import jetbrains.teamcity.Activator;

/**
 * Project node. Name and status are refreshed through loadData while the ID stays fixed.
 */
public class ProjectTreeProjectNode extends ProjectTreeNode {

	/**
	 * Attribute that shows whether this project is failed
	 */
	private boolean myIsFailed;
	/**
	 * Attribute that shows whether this project is successful
	 */
	private boolean myIsSuccessful;
	/**
	 * the name of this project
	 */
	private String myName;
	/**
	 * the server URL of this project
	 */
	private String myURL;

	public ProjectTreeProjectNode(ProjectTreeNode parent, BuildProject project) {
		super ( parent, project.getProjectId() );

		myIsFailed = project.getStatus().isFailed();
		myIsSuccessful = project.getStatus().isSuccessful();
		myName = project.getName();
		// The URL comes from the IDE's current server setting, not from the project.
		myURL = Activator.getDefault().getIDE().getServerURL();
	}

	/**
	 * Node identified by name alone. Both status flags are false and myURL stays null.
	 */
	public ProjectTreeProjectNode ( ProjectTreeNode parent, String name ) {
		super (parent, name );
		myIsFailed = false;
		myIsSuccessful = false;
		myName = name;
	}

	/**
	 * Return if this project is failed
	 * 
	 * @return true if the project is failed
	 */
	public boolean isFailed() {
		return myIsFailed;
	}

	/**
	 * Return if this project is successful
	 * 
	 * @return true if the project is successful
	 */
	public boolean isSuccessful() {
		return myIsSuccessful;
	}

	public String getName() {
		return myName;
	}

	public String getURL() {
		return myURL;
	}

	/**
	 * Load all status from the argument node
	 * 
	 * @param node
	 * @return true if something was modified
	 */
	protected boolean loadData(ProjectTreeNode node) {

		// node must be a ProjectTreeProjectNode, or the casts throw ClassCastException. A changed
		// URL alone is copied but is not reported as a change.
		boolean changed = !myName.equals( ( ( ProjectTreeProjectNode ) node ).myName ) ||
			myIsFailed != ( ( ProjectTreeProjectNode ) node ).myIsFailed ||
			myIsSuccessful != ( ( ProjectTreeProjectNode ) node ).isSuccessful();

		myName = ( ( ProjectTreeProjectNode ) node ).myName;
		myIsFailed = ( ( ProjectTreeProjectNode ) node ).myIsFailed;
		myIsSuccessful = ( ( ProjectTreeProjectNode ) node ).myIsSuccessful;
		myURL = ( ( ProjectTreeProjectNode ) node ).myURL;

		return changed;
	}
}
