/*
 * Builds a miscellaneous preference page with one setting: whether shelving processes only changed
 * local resources. As on the connection page, createContents creates a nested control over the
 * plugin store, and the page forwards OK and Restore Defaults to it ahead of the inherited
 * handlers. The control reads the checkbox from the store when created, resets it from the store's
 * default, and writes it back under the same key on OK.
 */
package jetbrains.teamcity.ui.preferences;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MiscPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Null until createContents runs, which performDefaults and performOk rely on.
	 */
	private IPreferenceControl myControl;

	public MiscPreferencePage() {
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
		myControl = new MiscPreferenceControl(parent, Activator.getDefault().getPreferenceStore(), getContainer());
		return myControl.getControl();
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
	}

	public static class MiscPreferenceControl implements IPreferenceControl {

		private final IPreferenceStore myPreferenceStore;
		private final Composite myPage;
		private final Button myUseChangedOnlyResourceForShelving;

		public MiscPreferenceControl(Composite parent, IPreferenceStore store, IPreferencePageContainer pageConatainer) {
			myPreferenceStore = store;
			myPage = new Composite(parent, SWT.NONE);

			// One column: the Shelving group fills the width, followed by a spacer row.
			myPage.setLayout(new GridLayout(1, true));
			myPage.setLayoutData(new GridData(GridData.FILL_BOTH));

      Group group = new Group(myPage, SWT.NONE);
      group.setText("Shelving");
      group.setLayout(new GridLayout(1, false));

			GridData groupData = new GridData(GridData.FILL_HORIZONTAL);
			group.setLayoutData(groupData);

      Label label = new Label(group, SWT.WRAP);
      label.setText("'Shelve' operation scope:");
      myUseChangedOnlyResourceForShelving = new Button(group, SWT.LEFT | SWT.CHECK);
      myUseChangedOnlyResourceForShelving.setText("Process changed local resources only");
      // The same key string is used in performDefaults and performOk; all three must match for the
      // setting to round-trip.
      myUseChangedOnlyResourceForShelving.setSelection(getPreferenceStore().getBoolean("jetbrains.teamcity.shelve.changed.only"));

      Label devider = new Label(myPage, SWT.NONE);
      GridData deviderLayoutData = new GridData(GridData.FILL_HORIZONTAL);
      // A zero height hint turns this label into an empty full-width row below the group.
      deviderLayoutData.heightHint = 0;
      devider.setLayoutData(deviderLayoutData);
      
      handleSelectionControls();
		}

    private void handleSelectionControls() {
   }

    public Composite getControl() {
			return myPage;
		}

		public IPreferenceStore getPreferenceStore() {
			return myPreferenceStore;
		}

		public void performDefaults() {
			// Reads the store's default value for the key, not the saved value.
			myUseChangedOnlyResourceForShelving.setSelection(getPreferenceStore().getDefaultBoolean("jetbrains.teamcity.shelve.changed.only"));
    handleSelectionControls();
		}

		public void performOk() {
			getPreferenceStore().setValue("jetbrains.teamcity.shelve.changed.only", myUseChangedOnlyResourceForShelving.getSelection());
    }

		public String getName() {
			// Fixed text, unlike the connection control, which reads its name from Messages.
			return "Miscellaneous";
		}

	}

}
