package jetbrains.teamcity.ui.util;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * The context menu of a viewer in a workbench part: an empty popup menu with the group
 * {@link IWorkbenchActionConstants#MB_ADDITIONS}, registered with the part site under the part's id, so that the
 * commands, object contributions and viewer contributions of plugin.xml fill it for the viewer's selection.
 */
public class StructuredViewContextMenu {

	public StructuredViewContextMenu(StructuredViewer viewer, IWorkbenchPartSite site) {
		MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each show, so the group must be added again every time;
		// contributions are inserted into it.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
			}
		});
		Control control = viewer.getControl();
		Menu menu = menuManager.createContextMenu(control);
		control.setMenu(menu);
		// Contributions are chosen by the viewer's selection.
		site.registerContextMenu(menuManager, viewer);
		// A selection provider the part has already set is kept.
		if (site.getSelectionProvider() == null) {
			site.setSelectionProvider(viewer);
		}
	}
}
