/*
 * Builds the connection preference page, whose widgets live in a nested control that the page
 * creates and then drives. createContents builds the control over the plugin store, and the page
 * forwards OK and Restore Defaults to it before running the inherited handlers. The control loads
 * its checkbox and interval text from the store, checks each edit of the interval, and writes both
 * values back on OK.
 */
package jetbrains.teamcity.ui.preferences;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ConnectionPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Null until createContents runs, so performDefaults and performOk depend on the page contents
	 * having been built first.
	 */
	private IPreferenceControl myControl;

	public ConnectionPreferencePage() {
		super(FLAT);
	}

	@Override
	protected void performDefaults() {
		myControl.performDefaults();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		myControl.performOk();
		return super.performOk();
	}

	@Override
	protected Control createContents(Composite parent) {
		// The control writes to the plugin store directly; init sets that same store on the page.
		myControl = new ConnectionPreferenceControl(parent, this, Activator.getDefault().getPreferenceStore());
		return myControl.getControl();
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
	}

	public static class ConnectionPreferenceControl implements IPreferenceControl {

		private final IPreferenceStore myPreferenceStore;
		private final Composite myPage;
		private final Button myRestoreConnection;
		private final Text myUpdateInterval;
		private final PreferencePage myPreferencePage;

		public ConnectionPreferenceControl(Composite parent, PreferencePage page, IPreferenceStore store) {
			this.myPreferencePage = page;
			this.myPreferenceStore = store;
			this.myPage = new Composite(parent, SWT.NONE);

			// Two equal-width columns: the checkbox spans both, and the label and interval text
			// share the second row.
			myPage.setLayout(new GridLayout(2, true));
			myPage.setLayoutData(new GridData(GridData.FILL_BOTH));

			myRestoreConnection = new Button(myPage, SWT.CHECK | SWT.LEFT);
			myRestoreConnection.setText(Messages.getString("ConnectionPreferencePage.restore.connection.label")); //$NON-NLS-1$

			GridData checkLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			checkLayoutData.horizontalSpan = 2;
			myRestoreConnection.setLayoutData(checkLayoutData);

			CLabel intervalLabel = new CLabel(myPage, SWT.NONE);
			intervalLabel.setText(Messages.getString("ConnectionPreferencePage.update.interval.label")); //$NON-NLS-1$

			myUpdateInterval = new Text(myPage, SWT.SINGLE | SWT.BORDER);
			myUpdateInterval.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			myRestoreConnection.setSelection(getPreferenceStore().getBoolean("jetbrains.teamcity.connection.restore")); //$NON-NLS-1$
			// The interval is stored as an int and shown as its decimal text.
			myUpdateInterval.setText(String.valueOf(getPreferenceStore().getInt("jetbrains.teamcity.update.interval"))); //$NON-NLS-1$

			myUpdateInterval.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					String text = myUpdateInterval.getText().trim();
					try {
						// Parsing serves only as a check: a trimmed value such as " 30 " passes,
						// while "", "abc" or "3000000000" (above Integer.MAX_VALUE) marks the page
						// invalid and shows the error until a later edit parses.
						new Integer(text);
						myPreferencePage.setValid(true);
						myPreferencePage.setErrorMessage(null);
					} catch (NumberFormatException error) {
						myPreferencePage.setValid(false);
						myPreferencePage.setErrorMessage(Messages.getString("ConnectionPreferencePage.wrong.interval.error.message")); //$NON-NLS-1$
					}

				}
			});

		}

		public Composite getControl() {
			return myPage;
		}

		public IPreferenceStore getPreferenceStore() {
			return myPreferenceStore;
		}

		public void performDefaults() {
			myRestoreConnection.setSelection(getPreferenceStore().getDefaultBoolean("jetbrains.teamcity.connection.restore")); //$NON-NLS-1$
			// Text.setText fires the modify listener, so restoring the default also revalidates
			// the page; the default is always valid int text, so any pending error is cleared.
			myUpdateInterval.setText(String.valueOf(getPreferenceStore().getDefaultInt("jetbrains.teamcity.update.interval"))); //$NON-NLS-1$
		}

		public void performOk() {
			getPreferenceStore().setValue("jetbrains.teamcity.connection.restore", myRestoreConnection.getSelection()); //$NON-NLS-1$
			getPreferenceStore().
				setValue("jetbrains.teamcity.update.interval", Integer.parseInt(myUpdateInterval.getText().trim())); //$NON-NLS-1$
		}

		public String getName() {
			return Messages.getString("ConnectionPreferencePage.name"); //$NON-NLS-1$
		}

	}

}
