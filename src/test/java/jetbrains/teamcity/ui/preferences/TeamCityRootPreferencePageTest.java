/*
 * Drives the browser choice on the TeamCity root preference page and checks what OpenURLAction
 * does with it. The test picks the internal browser, saves, and opens the server's page, expecting
 * an editor-style browser. It then reopens the page, checks that the choice was kept, restores the
 * defaults, saves, and expects an external browser. Each open is recorded in the shared
 * RecordingBrowserSupport.OPENED list as a style and a URL. The preference is reset to its default
 * after each test, so one test's choice does not leak into the next.
 */
package jetbrains.teamcity.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.RecordingBrowserSupport;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.actions.OpenURLAction;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Window > Preferences > TeamCity: the browser tab, which the open-in-browser actions follow. */
@RunWith(IdeTestRunner.class)
public class TeamCityRootPreferencePageTest {
	private static final String PAGE = "jetbrains.teamcity.ui.preferences.TeamCityRootPreferencePage";

	@After
	public void restoreDefault() {
		Activator.getDefault().getPreferenceStore().setToDefault("jetbrains.teamcity.browser");
	}

	/** The button of this text: a key of the page's messages, or of JFace's. */
	public static Button button(Control parent, String key) {
		// Keys that contain a dot are looked up in the page's own messages. Plain keys such as
		// "defaults" are looked up in JFace's resources, where the dialog's Restore Defaults label
		// comes from.
		String text = key.contains(".") ? Messages.getString(key) : JFaceResources.getString(key);
		return (Button) StandIn.find(parent, c -> c instanceof Button && text.equals(((Button) c).getText()));
	}

	/** Opens the server's start page as the open-in-browser actions do; returns the style of the browser it went to. */
	private static int openServerPage() throws Exception {
		// Cleared first so that the single-entry check below counts only this open.
		RecordingBrowserSupport.OPENED.clear();
		String url = StandIn.server().getUrl();
		StandIn.ui(() -> {
			// The anonymous subclass supplies the server URL directly. The rest of the action's
			// path to the browser support runs unchanged.
			new OpenURLAction("server") {
				@Override
				protected String getURL() {
					return url;
				}
			}.run();
			return null;
		});
		assertEquals(1, RecordingBrowserSupport.OPENED.size());
		// Each recorded entry is the style and the URL, separated by one space. Index 0 is
		// therefore parsed as the style flags and index 1 compared with the URL.
		String[] opened = RecordingBrowserSupport.OPENED.get(0).split(" ");
		assertEquals(url, opened[1]);
		return Integer.parseInt(opened[0]);
	}

	@Test
	public void browserTabChoosesTheBrowserOfOpenInBrowser() throws Exception {
		StandIn.preferencePage(PAGE, page -> {
			button(page.getControl(), "TeamCityRootPreferencePage.external.browser.label").setSelection(false);
			button(page.getControl(), "TeamCityRootPreferencePage.internal.browser.label").setSelection(true);
			assertTrue(page.performOk());
		});
		// The style is a set of bit flags, so the internal choice is checked by testing the
		// AS_EDITOR bit rather than by equality.
		assertTrue((openServerPage() & IWorkbenchBrowserSupport.AS_EDITOR) != 0);
		StandIn.preferencePage(PAGE, page -> {
			assertTrue(button(page.getControl(), "TeamCityRootPreferencePage.internal.browser.label").getSelection());
			// The Restore Defaults button belongs to the preference dialog, not to the page's
			// control, so the search starts at the shell.
			button(page.getShell(), "defaults").notifyListeners(SWT.Selection, null);
			assertTrue(button(page.getControl(), "TeamCityRootPreferencePage.external.browser.label").getSelection());
			assertTrue(page.performOk());
		});
		// After the defaults are restored, the whole style must equal AS_EXTERNAL.
		assertEquals(IWorkbenchBrowserSupport.AS_EXTERNAL, openServerPage());
	}
}
