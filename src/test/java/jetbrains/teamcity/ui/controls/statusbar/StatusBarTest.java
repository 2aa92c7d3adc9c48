package jetbrains.teamcity.ui.controls.statusbar;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
	public void watchedProjectsControlFollowsTheSummary() throws Exception {
		assertTrue(StandIn.login("admin", "admin").isOK());
		StandIn.waitFor("the watched configurations in the status bar", 30000, () -> {
			try {
				return StandIn.ui(() -> tooltips().stream().anyMatch(t -> t.contains("Watched configurations: 1 successful, 1 failed")));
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
		if (control instanceof Label && control.getToolTipText() != null) {
			out.add(control.getToolTipText());
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, out);
			}
		}
	}
}
