/*
 * Checks the status-bar labels of the first workbench window through their tooltips.
 * waitForTooltips runs a predicate on the UI thread over the tooltips of every visible label and
 * waits until it holds. Those labels come from a recursive walk from the window's shell (tooltips,
 * collect). Tests log in as admin through StandIn, and logout after each test brings back the
 * logged-out state.
 */
package jetbrains.teamcity.ui.controls.statusbar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The status-bar controls sit in the workbench window and follow the summary. */
@RunWith(IdeTestRunner.class)
public class StatusBarTest {

	@After
	public void logout() {
		// Logging out after each test means the next test starts with the "Not logged in" label.
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void theConnectionLabelShowsWhileLoggedOutAndTheWatchedLabelFollowsTheSummaryWhileLoggedIn() throws Exception {
		// While logged out, only the connection label may show, and no label may report "Loading
		// summary".
		waitForTooltips("only the connection label", tooltips -> tooltips.contains("Not logged in to TeamCity")
				&& tooltips.stream().noneMatch(t -> t.contains("Loading summary")));
		String url = StandIn.server().getUrl();
		assertTrue(StandIn.login("admin", "admin").isOK());
		// After login the "Not logged in" tooltip must be gone. One tooltip must join the server
		// URL and user, as url + " as admin", with the watched counts.
		waitForTooltips("the logged-in labels", tooltips -> tooltips.stream().noneMatch(t -> t.contains("Not logged in"))
				&& tooltips.stream().anyMatch(t -> t.contains(url + " as admin") && t.contains("Watched configurations: 1 successful, 1 failed")));
	}

	@Test
	public void doubleClickingTheBlinkingInvestigationsLabelShowsItsIconAgain() throws Exception {
		assertTrue(StandIn.login("admin", "admin").isOK());
		// "nvestigation" leaves out the first letter, so it matches both "Investigation" and
		// "investigation".
		waitForTooltips("the investigations label", tooltips -> tooltips.stream().anyMatch(t -> t.contains("nvestigation")));
		Label label = StandIn.ui(() -> (Label) StandIn.find(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(),
				c -> c instanceof Label && c.isVisible() && String.valueOf(c.getToolTipText()).contains("nvestigation")));
		Image icon = StandIn.ui(label::getImage);
		// A RESPONSIBILITY_CHANGES message for Demo_Tests goes straight to the snapshot's
		// notification dispatcher, which is expected to start the label blinking.
		Activator.getDefault().getSnapshot().getNotificationDispatcher().dispatchMessage(new NotificationMessage(1,
				EventType.RESPONSIBILITY_CHANGES, "Investigation changed", null, "Demo_Tests", true, false, new Date()), false);
		// The predicate works through its side effect. It waits until the label's image is no
		// longer the saved icon, meaning the blink's blank phase, and only then sends a double
		// click.
		waitForTooltips("the blinking label blank, then double-clicked", tooltips -> {
			if (label.getImage() == icon) {
				return false;
			}
			label.notifyListeners(SWT.MouseDoubleClick, new Event());
			return true;
		});
		// Gives 1500 ms for any blinking still running to change the image. After that the very
		// same icon object must be back.
		Thread.sleep(1500);
		assertSame(icon, StandIn.ui(label::getImage));
	}

	private static void waitForTooltips(String message, Predicate<List<String>> test) throws Exception {
		StandIn.waitFor(message, 30000, () -> {
			try {
				return StandIn.ui(() -> test.test(tooltips()));
			} catch (Exception e) {
				// Checked exceptions from StandIn.ui become unchecked here, because the waitFor
				// condition cannot throw them.
				throw new IllegalStateException(e);
			}
		});
	}

	private static List<String> tooltips() {
		List<String> out = new ArrayList<String>();
		collect(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), out);
		return out;
	}

	private static void collect(Control control, List<String> out) {
		// Hidden labels and labels without a tooltip are skipped. The walk still descends into
		// every Composite, visible or not.
		if (control instanceof Label && control.isVisible() && control.getToolTipText() != null) {
			out.add(control.getToolTipText());
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, out);
			}
		}
	}
}
