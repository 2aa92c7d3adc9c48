package jetbrains.teamcity.ui.views.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jetbrains.teamcity.ui.views.tree.GroupTreeViewer;

import org.eclipse.core.runtime.PlatformObject;
import org.jetbrains.annotations.Nullable;

/**
 * Base node of the project tree. Nodes count as equal when they have the same class and ID, which
 * lets a freshly built tree be matched against the nodes already shown.
 */
public class ProjectTreeNode extends PlatformObject {

	private final String myID;
	private ProjectTreeNode myParent;
	/**
	 * the children of this node
	 */
	private Collection<ProjectTreeNode> myChildren;

	/**
	 * parent may be null for a root. Children start empty and are filled through addChild.
	 */
	protected ProjectTreeNode(@Nullable ProjectTreeNode parent, String id) {
		myParent = parent;
		myID = id;
		myChildren = new ArrayList<ProjectTreeNode>();
	}

	/**
	 * Returns the parent of this tree node, if it has one.
	 * 
	 * @return the parent of this tree node, or <code>null</code> if it has no
	 *         parent.
	 */
	public ProjectTreeNode getParent() {
		return myParent;
	}

	/**
	 * Returns the identifier of this tree node.
	 * 
	 * @return the identifier of this tree node.
	 */
	public String getID() {
		return myID;
	}

	/**
	 * Returns the children of this tree node.
	 * 
	 * @return the children, or an empty collection if it has no children.
	 */
	public Collection<ProjectTreeNode> getChildren() {
		// Returns the field itself, not a copy. update replaces it, so a reference kept across
		// update goes stale.
		return myChildren;
	}

	/**
	 * Returns the hasChildren of this tree node.
	 * 
	 * @return <code>true</code> if this tree node has children and <code>false</code>
	 *         otherwise.
	 */
	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	/**
	 * Updates all changes in this tree path from the given new node and
	 * refreshes the viewer accordingly.
	 * 
	 * @param viewer
	 * @param newNode the new state of this node
	 */
	public void update ( GroupTreeViewer viewer, ProjectTreeNode newNode ) {

		// the new children
		Collection<ProjectTreeNode> newChildren = new ArrayList<ProjectTreeNode> ( newNode.getChildren() );

		// the old children
		Collection<ProjectTreeNode> existingChildren = new ArrayList<ProjectTreeNode>( myChildren );

		// those to delete and add
		Collection<ProjectTreeNode> toAdd = new ArrayList<ProjectTreeNode>();
		// existingChildren and newChildren are copies taken before myChildren is swapped, so the
		// differences below compare the old list with the new one.
		Collection<ProjectTreeNode> toRemove = new ArrayList<ProjectTreeNode>();

		// copy the new children into the old ones
		myChildren = newNode.myChildren;
		// The adopted children still point to newNode as their parent, so they are reparented to
		// this node.
		for ( ProjectTreeNode node : myChildren )
			node.setParent ( this );

		// copy the data from the new node into this one and determine
		// if we need an update of this node
		boolean needsUpdate = loadData(newNode);

		// we will add all newChildren not contained in myChildren
		newChildren.removeAll(existingChildren);
		// Matching uses equals, that is class and ID. For example, old {A,B} and new {B,C} give
		// toAdd {C}.
		toAdd.addAll(newChildren);

		// we will update all newChildren also contained in existingChildren
		newChildren = new HashSet<ProjectTreeNode> ( newNode.getChildren() );
		Set<ProjectTreeNode> modifiedChildren = new HashSet<ProjectTreeNode> ( existingChildren );
		// Children on both sides, {B} in the example, are recursed into rather than re-added.
		modifiedChildren.retainAll ( newChildren );

		// we will delete all exiting children not anymore contained in the new children
		existingChildren.removeAll ( newChildren );
		// In the example, toRemove gets {A}.
		toRemove.addAll ( existingChildren );

		// first update this node
		viewer.update ( new Object [] { this }, needsUpdate );

		// possibly add children
		if ( ! toAdd.isEmpty() ) viewer.add ( this, toAdd.toArray() );

		// remove those not more used
		if ( ! toRemove.isEmpty() ) viewer.remove ( toRemove.toArray() );

		// now go on with the update
		for ( ProjectTreeNode node : newChildren )
			if ( modifiedChildren.contains(node) )
				for ( ProjectTreeNode existing : modifiedChildren )
					if ( existing.equals( node ) ) {
						// existing is the instance the viewer already shows, so it receives the
						// new state. Only the first equal match is used.
						existing.update ( viewer, node );
						break;
					}
	}

	/**
	 * Returns a string representation suitable for display to the user.
	 * 
	 * @return the name.
	 */
	public String getName() {
		return getID();
	}

	/**
	 * Update the state of the receiver based on values of the argument tree.
	 * 
	 * @param node
	 * @return <code>true</code> if something was changed
	 */
	protected boolean loadData(ProjectTreeNode node) {
		// A base node has no data beyond its ID, so nothing changes. Subclasses copy their fields
		// and report whether anything changed.
		return false;
	}

	/**
	 * Add a child.
	 * 
	 * @param child TreeNode
	 */
	protected void addChild(ProjectTreeNode child) {
		myChildren.add(child);
		child.setParent(this);
	}

	/**
	 * Set the new parent.
	 * 
	 * @param node new parent
	 */
	protected void setParent(ProjectTreeNode node) {
		myParent = node;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getID();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		// The exact class is compared, so a subclass node never equals a node of another class
		// with the same ID.
		if (obj == null || obj.getClass() != getClass())
			return false;

		return myID.equals( ( ( ProjectTreeNode) obj ).getID() );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Matches equals, which compares only the ID.
		return myID.hashCode();
	}

	@Override
	public Object getAdapter(Class adapter) {

		return super.getAdapter(adapter);
	}
}
