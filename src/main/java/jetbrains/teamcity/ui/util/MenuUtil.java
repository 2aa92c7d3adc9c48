/*
 * Adds items to plain SWT menus: push items that run workbench commands by id, and separators.
 * Each command item takes its label from the command's name and runs the command through the
 * handler service when chosen. Its enabled state is checked again every time the menu opens.
 */
package jetbrains.teamcity.ui.util;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Fills SWT menus with workbench commands.
 */
public class MenuUtil {

	/** Adds an item that runs the command; it is enabled while the command is. */
	public static void addMenuCommand(Menu menu, final String commandId) {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		final Command command = commands.getCommand(commandId);
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		try {
			item.setText(command.getName());
		} catch (NotDefinedException e) {
			// A command that is not defined has no name, so the item shows the raw id instead.
			item.setText(commandId);
		}
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
				} catch (Exception ex) {
					// A failing command is only written to the debug log, and the menu item stays
					// usable.
					jetbrains.teamcity.core.Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", ex); //$NON-NLS-1$
				}
			}
		});
		// Enablement is read on every show of the menu, not once at creation, so the item follows
		// the command's current state; the isDisposed check skips an item that is gone while the
		// menu's listener remains.
		menu.addListener(SWT.Show, event -> {
			if (!item.isDisposed()) {
				item.setEnabled(command.isDefined() && command.isEnabled());
			}
		});
	}

	public static void addMenuSeparator(Menu menu) {
		new MenuItem(menu, SWT.SEPARATOR);
	}
}
