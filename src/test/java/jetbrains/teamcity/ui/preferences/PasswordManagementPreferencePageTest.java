/*
 * Writes one stored credential into a temporary config directory, using the svn client's auth file
 * layout, and points the plugin at it through a system property. It then opens the stored
 * passwords preference page. The test checks that the page's table shows the realm, the user name
 * and the kind of that entry. It also checks that selecting the row and pressing Remove empties
 * the table and deletes the file on disk.
 */
package jetbrains.teamcity.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The stored VCS passwords page lists the svn client's stored credentials and removes one. */
@RunWith(IdeTestRunner.class)
public class PasswordManagementPreferencePageTest {
	private static final String REALM = "<file:///tmp/repo> Demo";

	@After
	public void clearProperty() {
		// The property would otherwise outlive the test, and later tests would read the deleted
		// temporary directory.
		System.clearProperty("jetbrains.teamcity.svn.config.dir");
	}

	@Test
	public void storedCredentialIsListedAndRemoved() throws Exception {
		File config = Files.createTempDirectory("svn-config").toFile();
		File simple = new File(config, "auth/svn.simple/0123456789abcdef");
		simple.getParentFile().mkdirs();
		// Each K or V line gives the length of the key or value on the next line: 15 for
		// svn:realmstring, 8 for username, 4 for jdoe, and 23 for this realm. END closes the
		// entry.
		Files.write(simple.toPath(), ("K 15\nsvn:realmstring\nV " + REALM.length() + "\n" + REALM + "\nK 8\nusername\nV 4\njdoe\nEND\n")
				.getBytes(StandardCharsets.UTF_8));
		// Set before the page is opened, because the table must already hold the entry when the
		// callback runs.
		System.setProperty("jetbrains.teamcity.svn.config.dir", config.getPath());
		StandIn.preferencePage("jetbrains.teamcity.ui.preferences.PasswordManagementPreferencePage", page -> {
			Table table = (Table) StandIn.find(page.getControl(), c -> c instanceof Table);
			assertEquals(1, table.getItemCount());
			assertEquals(REALM, table.getItem(0).getText(0));
			assertEquals("jdoe", table.getItem(0).getText(1));
			assertEquals("svn", table.getItem(0).getText(2));
			table.select(0);
			// Table.select sends no Selection event, so one is sent by hand so that the page sees
			// the selected row.
			table.notifyListeners(SWT.Selection, null);
			String remove = Messages.getString("PasswordManagementPreferencePage.remove.name");
			StandIn.find(page.getControl(), c -> c instanceof Button && remove.equals(((Button) c).getText()))
					.notifyListeners(SWT.Selection, null);
			assertEquals(0, table.getItemCount());
		});
		// Checked once preferencePage has returned: removal must delete the file on disk, not only
		// the row in the table.
		assertFalse(simple.exists());
	}
}
