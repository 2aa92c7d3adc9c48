package jetbrains.teamcity.ui.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * One structured selection made of the elements of several selections (for example the menu selection, the editor
 * input and the current selection a handler is given), in their order and each element once. Selections that are
 * <code>null</code>, empty or not structured add nothing.
 */
public class CompositeStructuredSelection extends StructuredSelection {

	public CompositeStructuredSelection(ISelection[] selections) {
		super(collect(selections));
	}

	private static ArrayList<Object> collect(ISelection[] selections) {
		// A LinkedHashSet keeps elements in the order they are first met and drops repeats, so an
		// element held by two selections appears once, at its first place.
		LinkedHashSet<Object> elements = new LinkedHashSet<Object>();
		if (selections != null) {
			for (ISelection selection : selections) {
				if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
					for (Object element : ((IStructuredSelection) selection).toArray()) {
						// Null elements are left out, so the result never contains null.
						if (element != null) {
							elements.add(element);
						}
					}
				}
			}
		}
		return new ArrayList<Object>(elements);
	}
}
