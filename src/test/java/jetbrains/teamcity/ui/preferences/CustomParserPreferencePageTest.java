/*
 * Drives the custom stack-trace pattern preference page through its real buttons and dialogs.
 * openPage opens the page in a non-blocking preference dialog, click presses a page button and
 * fills the pattern dialog that appears, and closeWithOk stores and closes. The test then checks
 * the plugin preferences and TestTraceParser, including a trace parsed with the new pattern. The
 * page's private fields are read by reflection (field), and noPatterns clears all patterns after
 * each test.
 */
package jetbrains.teamcity.ui.preferences;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.tests.TestInfo;
import jetbrains.buildServer.tests.TestName;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.test.ICustomPattern;
import jetbrains.teamcity.core.test.IStackTraceElement;
import jetbrains.teamcity.core.test.TestTraceParser;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The custom stack-trace patterns page: add, edit and remove a pattern, kept in the preferences and used for traces. */
@RunWith(IdeTestRunner.class)
public class CustomParserPreferencePageTest {
	/**
	 * Used both as the page to open and as the only page listed in the dialog.
	 */
	private static final String PAGE = "jetbrains.teamcity.ui.preferences.CustomParserPreferencePage";

	@After
	public void noPatterns() {
		// Clears the parser's patterns so a failed test leaves none behind.
		TestTraceParser.getInstance().setCustomPatterns(Collections.<ICustomPattern>emptyList());
	}

	@Test
	public void addEditAndRemoveAPatternThatTheTracesThenUse() throws Exception {
		CustomParserPreferencePage page = openPage();
		// The three fields are filled in order as name, file-path pattern and line pattern, as the
		// assertions below read them back.
		click(page, "newButton", "New Stack Trace Pattern", texts -> {
			texts.get(0).setText("make");
			texts.get(1).setText("^(.*?):\\d+: error.*");
			texts.get(2).setText("^.*?:(\\d+): error.*");
		});
		StandIn.ui(() -> {
			TableViewer viewer = (TableViewer) field(page, "viewer");
			// The first row is selected so the edit button works on the pattern just added.
			viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
			return null;
		});
		click(page, "editButton", "Edit Stack Trace Pattern", texts -> texts.get(0).setText("gcc"));
		closeWithOk(page);

		// The first stored pattern's name is kept under the key ending in ".0".
		assertEquals("gcc", Activator.getDefault().getPluginPreferences().getString("jetbrains.teamcity.core.test.custom.pattern.name.0"));
		assertEquals("^(.*?):\\d+: error.*", TestTraceParser.getInstance().getCustomPatterns().iterator().next().getFilePathPattern());
		// On "build/calc.mk:12: error: no rule", the file pattern's group captures "build/calc.mk"
		// and the line pattern's group captures "12".
		IStackTraceElement frame = TestTraceParser.getInstance().parse(
				new TestInfo(new TestName("t"), Status.FAILURE, 1, "build/calc.mk:12: error: no rule", null, null)).iterator().next();
		assertEquals(IStackTraceElement.Type.CUSTOM, frame.getType());
		assertEquals("build/calc.mk", frame.getFileName());
		assertEquals(Integer.valueOf(12), frame.getLineNumber());

		// A freshly opened page must list the one saved pattern, which shows it was loaded from
		// the store.
		CustomParserPreferencePage again = openPage();
		StandIn.ui(() -> {
			TableViewer viewer = (TableViewer) field(again, "viewer");
			assertEquals(1, viewer.getTable().getItemCount());
			viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
			((Button) field(again, "removeButton")).notifyListeners(SWT.Selection, null);
			return null;
		});
		closeWithOk(again);
		assertEquals(0, TestTraceParser.getInstance().getCustomPatterns().size());
		// After removing it and pressing OK, the ".0" name key reads as an empty string.
		assertEquals("", Activator.getDefault().getPluginPreferences().getString("jetbrains.teamcity.core.test.custom.pattern.name.0"));
	}

	private static CustomParserPreferencePage openPage() throws Exception {
		return StandIn.ui(() -> {
			// The dialog has no parent shell and lists only PAGE. setBlockOnOpen(false) makes open
			// return at once instead of running the dialog's event loop.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, PAGE, new String[] { PAGE }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return (CustomParserPreferencePage) dialog.getSelectedPage();
		});
	}

	private static void closeWithOk(CustomParserPreferencePage page) throws Exception {
		StandIn.ui(() -> {
			// performOk comes before closing the shell, so the page's changes are stored first.
			page.performOk();
			page.getShell().close();
			return null;
		});
	}

	/** Presses the page's button, which opens the pattern dialog; fills the dialog's fields and presses OK. */
	private static void click(CustomParserPreferencePage page, String button, String title, Consumer<List<Text>> fill)
			throws Exception {
		// The button's handler opens the pattern dialog, which may not return until the dialog
		// closes. Queuing it with asyncExec lets this thread go on to fill the dialog.
		Display.getDefault().asyncExec(() -> {
			try {
				((Button) field(page, button)).notifyListeners(SWT.Selection, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		StandIn.waitFor(title, 10000, () -> find(title) != null);
		StandIn.ui(() -> {
			Shell shell = find(title);
			List<Text> texts = new ArrayList<Text>();
			List<Button> buttons = new ArrayList<Button>();
			collect(shell, texts, buttons);
			fill.accept(texts);
			for (Button ok : buttons) {
				// Only the shell's default button is pressed, and only while it is enabled.
				if (ok.isEnabled() && ok == shell.getDefaultButton()) {
					ok.notifyListeners(SWT.Selection, null);
				}
			}
			return null;
		});
		// Waits for the dialog to close, so the next step sees the page with the dialog's result
		// applied.
		StandIn.waitFor("the dialog closes", 10000, () -> find(title) == null);
	}

	private static Shell find(String title) {
		try {
			return StandIn.ui(() -> StandIn.shell(title));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void collect(Control control, List<Text> texts, List<Button> buttons) {
		// Only Text widgets with SWT.BORDER are collected. Text and Button widgets are not
		// searched further; only other Composites are walked.
		if (control instanceof Text && (control.getStyle() & SWT.BORDER) != 0) {
			texts.add((Text) control);
		} else if (control instanceof Button) {
			buttons.add((Button) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, texts, buttons);
			}
		}
	}

	private static Object field(Object target, String name) throws Exception {
		// getDeclaredField finds only fields declared in CustomParserPreferencePage itself, not in
		// its superclasses.
		Field field = CustomParserPreferencePage.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
