package jetbrains.teamcity.ui.controls.statusbar;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void theConnectionLabelShowsWhileLoggedOutAndTheWatchedLabelFollowsTheSummaryWhileLoggedIn() throws Exception {
		waitForTooltips("only the connection label", tooltips -> tooltips.contains("Not logged in to TeamCity")
				&& tooltips.stream().noneMatch(t -> t.contains("Loading summary")));
		String url = StandIn.server().getUrl();
		assertTrue(StandIn.login("admin", "admin").isOK());
		waitForTooltips("the logged-in labels", tooltips -> tooltips.stream().noneMatch(t -> t.contains("Not logged in"))
				&& tooltips.stream().anyMatch(t -> t.contains(url + " as admin") && t.contains("Watched configurations: 1 successful, 1 failed")));
	}

	private static void waitForTooltips(String message, Predicate<List<String>> test) throws Exception {
		StandIn.waitFor(message, 30000, () -> {
			try {
				return StandIn.ui(() -> test.test(tooltips()));
			} catch (Exception e) {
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
