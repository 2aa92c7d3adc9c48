/*
 * Gives each tree element a category, so the viewer groups default change sets, other sets,
 * containers, files and anything else in that order, with the inherited ViewerSorter comparison
 * ordering elements within one category.
 */
package jetbrains.teamcity.vcs.ui.synchronize;

import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedResource;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.team.internal.core.subscribers.ChangeSet;

/**
 * Orders trees of change sets (local ones and shelved ones): the default set first, then the other sets, then
 * folders before files; within a group by label.
 */
@SuppressWarnings({ "restriction", "deprecation" })
public class TCChangeSetSorter extends ViewerSorter {
	// Lower categories sort first; the values only matter relative to each other.
	private static final int DEFAULT_SET = 0;
	private static final int SET = 1;
	private static final int CONTAINER = 2;
	private static final int FILE = 3;
	private static final int OTHER = 4;

	@Override
	public int category(Object element) {
		if (element instanceof IShelvedChangeSet)
			return ((IShelvedChangeSet) element).isDefault() ? DEFAULT_SET : SET;
		if (element instanceof ChangeSet)
			return Constants.DEFAULT_CHANGESET.equals(((ChangeSet) element).getName()) ? DEFAULT_SET : SET;
		if (element instanceof IShelvedResource)
			return ((IShelvedResource) element).getType() == IShelvedResource.Type.FILE ? FILE : CONTAINER;
		// Plain resources and adaptable elements are both reduced to an IResource; anything that
		// yields none falls into OTHER and sorts last.
		IResource resource = element instanceof IResource ? (IResource) element
				: element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IResource.class) : null;
		if (resource != null)
			return resource.getType() == IResource.FILE ? FILE : CONTAINER;
		return OTHER;
	}
}
