/*
 * Turns workspace resource deltas into project open and close events for registered listeners. The
 * first getInstance creates the single dispatcher and registers it for POST_CHANGE events. Each
 * event is sorted into an opened and a closed batch, and each listener then gets at most one call
 * per batch.
 */
package jetbrains.teamcity.core;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Tells its listeners when workspace projects are opened (or added) and closed (or removed).
 */
public class ProjectStateDispatcher implements IResourceChangeListener {

	public interface IProjectStateChangedListener {
		void projectOpened(IProject... project);

		void projectClosed(IProject... project);
	}

	private static ProjectStateDispatcher ourInstance;

	/**
	 * Copy-on-write lets listeners add or remove themselves during a dispatch; addIfAbsent keeps
	 * out duplicates.
	 */
	private final CopyOnWriteArrayList<IProjectStateChangedListener> myListeners = new CopyOnWriteArrayList<IProjectStateChangedListener>();

	public static synchronized ProjectStateDispatcher getInstance() {
		if (ourInstance == null) {
			ourInstance = new ProjectStateDispatcher();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(ourInstance, IResourceChangeEvent.POST_CHANGE);
		}
		return ourInstance;
	}

	public void addListener(@NotNull IProjectStateChangedListener listener) {
		myListeners.addIfAbsent(listener);
	}

	public void removeListener(IProjectStateChangedListener listener) {
		myListeners.remove(listener);
	}

	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		// An event with no delta carries no project changes, so nothing is sent.
		if (delta == null) {
			return;
		}
		ArrayList<IProject> opened = new ArrayList<IProject>();
		ArrayList<IProject> closed = new ArrayList<IProject>();
		// Only the root delta's direct children are checked; non-project resources among them are
		// skipped.
		for (IResourceDelta child : delta.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.CHANGED | IResourceDelta.REMOVED)) {
			IResource resource = child.getResource();
			if (!(resource instanceof IProject)) {
				continue;
			}
			IProject project = (IProject) resource;
			// A newly added project counts as opened only if it is already open.
			if (child.getKind() == IResourceDelta.ADDED && project.isOpen()) {
				opened.add(project);
			} else if (child.getKind() == IResourceDelta.CHANGED && (child.getFlags() & IResourceDelta.OPEN) != 0) {
				(project.isOpen() ? opened : closed).add(project);
			} else if (child.getKind() == IResourceDelta.REMOVED) {
				closed.add(project);
			}
		}
		// Opened projects are reported before closed ones, each batch as one varargs array.
		if (!opened.isEmpty()) {
			for (IProjectStateChangedListener listener : myListeners) {
				listener.projectOpened(opened.toArray(new IProject[opened.size()]));
			}
		}
		if (!closed.isEmpty()) {
			for (IProjectStateChangedListener listener : myListeners) {
				listener.projectClosed(closed.toArray(new IProject[closed.size()]));
			}
		}
	}
}
