/*
 * Opens the TeamCity root preference page through StandIn.preferencePage and types into its first
 * Text. A non-number must be refused with the page's error message, and a number must be accepted
 * and stored by OK. restoreDefault resets the interval preference after each test.
 */
package jetbrains.teamcity.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Window > Preferences > TeamCity, its Connection tab: the update interval, refused when it is not a number. */
@RunWith(IdeTestRunner.class)
public class ConnectionPreferencePageTest {

	@After
	public void restoreDefault() {
		// Resetting after each test keeps the stored 3 from changing the update interval of later
		// tests.
		Activator.getDefault().getPreferenceStore().setToDefault("jetbrains.teamcity.update.interval");
	}

	@Test
	public void updateIntervalIsCheckedAndTaken() throws Exception {
		StandIn.preferencePage("jetbrains.teamcity.ui.preferences.TeamCityRootPreferencePage", page -> {
			Text interval = (Text) StandIn.find(page.getControl(), c -> c instanceof Text);
			interval.setText("ten");
			assertFalse(page.isValid());
			assertEquals(Messages.getString("ConnectionPreferencePage.wrong.interval.error.message"), page.getErrorMessage());
			interval.setText("3");
			assertTrue(page.isValid());
			assertNull(page.getErrorMessage());
			assertTrue(page.performOk());
		});
		// After OK, the typed 3 reads back from getUpdateInterval as 3000.
		assertEquals(3000, Activator.getDefault().getConnectionParams().getUpdateInterval());
	}
}
