/*
 * Checks PartialSubProgressMonitor's scaling. With 5 ticks of its parent and a task of 10, each
 * worked(1) is worth half a tick, so ten calls must add up to exactly 5 on the parent, which rules
 * out dropping each half tick.
 */
package jetbrains.teamcity.core.util;

import static org.junit.Assert.assertEquals;

import jetbrains.teamcity.testing.IdeTestRunner;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;

/** How much of its parent's work a PartialSubProgressMonitor reports. */
@RunWith(IdeTestRunner.class)
public class PartialSubProgressMonitorTest {

	@Test
	public void tenTicksOfHalfATickGiveFive() {
		final int[] parentWorked = new int[1];
		// The parent only adds up the amounts passed to worked.
		PartialSubProgressMonitor monitor = new PartialSubProgressMonitor(new NullProgressMonitor() {
			@Override
			public void worked(int work) {
				parentWorked[0] += work;
			}
		}, 5);
		monitor.beginTask("", 10);
		for (int i = 0; i < 10; i++) {
			monitor.worked(1);
		}
		assertEquals(5, parentWorked[0]);
	}
}
