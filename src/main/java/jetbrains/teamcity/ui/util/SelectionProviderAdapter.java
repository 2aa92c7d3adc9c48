package jetbrains.teamcity.ui.util;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A plain {@link ISelectionProvider} for code that needs one but has no viewer: it holds the selection it is given and
 * tells its listeners when it changes. Subclasses may compute the selection instead by overriding
 * {@link #getSelection()}.
 */
public class SelectionProviderAdapter implements ISelectionProvider {

	private final ListenerList<ISelectionChangedListener> myListeners = new ListenerList<ISelectionChangedListener>();
	private ISelection mySelection = StructuredSelection.EMPTY;

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		myListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		myListeners.remove(listener);
	}

	public ISelection getSelection() {
		return mySelection;
	}

	public void setSelection(ISelection selection) {
		// Null becomes the empty selection, so getSelection never returns null.
		mySelection = selection != null ? selection : StructuredSelection.EMPTY;
		// The event takes getSelection() rather than the field, so a subclass that computes its
		// selection sends that one.
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		// Listeners are told on every call, even when the selection is unchanged.
		for (ISelectionChangedListener listener : myListeners) {
			listener.selectionChanged(event);
		}
	}
}
