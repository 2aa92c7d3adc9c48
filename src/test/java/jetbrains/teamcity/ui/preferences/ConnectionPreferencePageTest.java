package jetbrains.teamcity.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Window > Preferences > TeamCity > Connection: the update interval, refused when it is not a number. */
@RunWith(IdeTestRunner.class)
public class ConnectionPreferencePageTest {

	@After
	public void restoreDefault() {
		Activator.getDefault().getPreferenceStore().setToDefault("jetbrains.teamcity.update.interval");
	}

	@Test
	public void updateIntervalIsCheckedAndTaken() throws Exception {
		StandIn.ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
					"jetbrains.teamcity.ui.preferences.ConnectionPreferencePage", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				PreferencePage page = (PreferencePage) dialog.getSelectedPage();
				Text interval = (Text) StandIn.find(page.getControl(), c -> c instanceof Text);
				interval.setText("ten");
				assertFalse(page.isValid());
				assertEquals(Messages.getString("ConnectionPreferencePage.wrong.interval.error.message"), page.getErrorMessage());
				interval.setText("3");
				assertTrue(page.isValid());
				assertNull(page.getErrorMessage());
				assertTrue(page.performOk());
			} finally {
				dialog.close();
			}
			return null;
		});
		assertEquals(3000, Activator.getDefault().getConnectionParams().getUpdateInterval());
	}
}
