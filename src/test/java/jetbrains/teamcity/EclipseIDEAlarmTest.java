/*
 * Checks that the IDE alarm runs a request handed to it together with the workbench progress
 * service while a session is logged in; the after-hook logs out again.
 */
package jetbrains.teamcity;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The IDE's queue runs the requests given to it while logged in. */
@RunWith(IdeTestRunner.class)
public class EclipseIDEAlarmTest {

	@After
	public void logout() {
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void aRequestShownThroughTheWorkbenchProgressServiceRuns() throws Exception {
		assertTrue(StandIn.login("admin", "admin").isOK());
		CountDownLatch ran = new CountDownLatch(1);
		EclipseIDEAlarm alarm = (EclipseIDEAlarm) Activator.getDefault().getIDE().createAlarm();
		StandIn.ui(() -> {
			alarm.addRequest(ran::countDown, 100, "request", PlatformUI.getWorkbench().getProgressService(), true);
			return null;
		});
		// The request only counts the latch down, so reaching zero within 30 seconds is the proof
		// that it ran.
		assertTrue("the request did not run", ran.await(30, TimeUnit.SECONDS));
	}
}
