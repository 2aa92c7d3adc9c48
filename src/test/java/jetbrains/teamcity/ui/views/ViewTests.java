package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.testing.StandIn;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** Helpers of the tests of issue 5: views, commands and the plug-in's dialogs, driven as a user would. */
public final class ViewTests {
	private ViewTests() {
	}

	public static IWorkbenchPage page() {
		// Takes the first workbench window, so a workbench with no window fails here with an index
		// error.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	@SuppressWarnings("unchecked")
	public static <V extends IViewPart> V showView(String id) throws Exception {
		// The cast is unchecked: a caller expecting the wrong view class fails only where it uses
		// the result.
		return (V) StandIn.ui(() -> page().showView(id));
	}

	public static void hideView(String id) throws Exception {
		StandIn.ui(() -> {
			IViewPart view = page().findView(id);
			// Does nothing when the view is not open, so a teardown can call it whether or not the
			// test opened the view.
			if (view != null) {
				page().hideView(view);
			}
			return null;
		});
	}

	/** Runs the command as the workbench does (its handler, with the active part's selection). */
	public static Object execute(String commandId) throws Exception {
		return StandIn.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null));
	}

	/** Starts the command on the UI thread without waiting for it: it opens a dialog. */
	public static void executeLater(String commandId) {
		// asyncExec lets the caller go on while the dialog is open. An exception from the command
		// is thrown on the UI thread and never reaches the caller.
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits for the dialog of this class, types the comment into its text fields and presses OK. */
	public static void answerDialog(Class<?> dialogClass, String comment) throws Exception {
		// An array, because the lambda can only capture an effectively final local.
		Shell[] shell = new Shell[1];
		StandIn.waitFor("the dialog " + dialogClass.getSimpleName(), 20000, () -> {
			try {
				shell[0] = StandIn.ui(() -> {
					for (Shell s : Display.getDefault().getShells()) {
						// A JFace window stores itself as its shell's data, so the dialog's class
						// is matched through that data.
						if (s.isVisible() && dialogClass.isInstance(s.getData())) {
							return s;
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return shell[0] != null;
		});
		StandIn.ui(() -> {
			for (Control c : descendants(shell[0])) {
				// Every editable text field gets the same comment. Read-only fields are skipped.
				if (c instanceof Text && (c.getStyle() & SWT.READ_ONLY) == 0) {
					((Text) c).setText(comment);
				}
			}
			for (Control c : descendants(shell[0])) {
				if (c instanceof Button && IDialogConstants.OK_LABEL.equals(((Button) c).getText())) {
					// A synthetic selection event presses the first button labelled OK, as a click
					// would.
					c.notifyListeners(SWT.Selection, new Event());
					return null;
				}
			}
			throw new AssertionError("no OK button in " + shell[0].getText());
		});
	}

	/**
	 * Depth-first, each control before its children. The parent itself is not in the list.
	 */
	private static List<Control> descendants(Composite parent) {
		List<Control> out = new ArrayList<Control>();
		for (Control c : parent.getChildren()) {
			out.add(c);
			if (c instanceof Composite) {
				out.addAll(descendants((Composite) c));
			}
		}
		return out;
	}
}
