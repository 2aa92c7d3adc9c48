/*
 * Builds a preference page with one check box that decides whether resources are synchronized for
 * remote runs, stored as a single boolean key in the plugin's preference store. The nested control
 * creates a description label, the box and a zero-height filler. It loads the current value on
 * construction, resets to the registered default on Restore Defaults and writes the value on OK.
 * The page creates the control in createContents and afterwards only delegates to it, so
 * createContents must run before performOk and performDefaults.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RemoteRunPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Set in createContents and used by performOk and performDefaults.
	 */
	private IPreferenceControl myControl;
	
	public static class RemoteRunPreferenceControl implements IPreferenceControl {
		private final IPreferenceStore myPreferenceStore;
		private final Composite myPage;
		private final Button mySynchronizeResources;
		
		/**
		 * Loads the stored value as soon as the box exists; a key that was never set reads as its
		 * registered default, or false.
		 */
		public RemoteRunPreferenceControl(Composite parent, IPreferenceStore store, IPreferencePageContainer pageConatainer) {
			myPreferenceStore = store;
			
			myPage = new Composite(parent, SWT.NONE);
			myPage.setLayout(new GridLayout(1, true));
			myPage.setLayoutData(new GridData(GridData.FILL_BOTH));			

			Label synchronizeResourcesDescription = new Label(myPage, SWT.WRAP);
			synchronizeResourcesDescription.setText(Messages.getString("RemoteRunPreferencePage.fire.synchronization.description"));
				
			mySynchronizeResources = new Button(myPage, SWT.CHECK | SWT.LEFT);
			mySynchronizeResources.setText(Messages.getString("RemoteRunPreferencePage.synchronize.label"));
			mySynchronizeResources.setSelection(getPreferenceStore().getBoolean("jetbrains.teamcity.remoterun.synchronize"));


			// zero-height filler row below the checkbox
			Label devider = new Label(myPage, SWT.NONE);
			GridData deviderLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			deviderLayoutData.heightHint = 0;
			devider.setLayoutData(deviderLayoutData);
			
			handleSelectionControls();
		}
		
		private void handleSelectionControls() {		
			// do nothing;
		}
		
		public Composite getControl() { return myPage; }
		
		public IPreferenceStore getPreferenceStore() { return myPreferenceStore; }

		/**
		 * Changes only the box; the store keeps its value until performOk.
		 */
		public void performDefaults() {
			mySynchronizeResources.setSelection(getPreferenceStore().getDefaultBoolean("jetbrains.teamcity.remoterun.synchronize"));
			handleSelectionControls();
		}

		/**
		 * Persists the box's current state; Cancel never calls this, so the stored value stays as
		 * it was.
		 */
		public void performOk() {
			getPreferenceStore().setValue("jetbrains.teamcity.remoterun.synchronize", mySynchronizeResources.getSelection());
		}
		
		public String getName() {
			return Messages.getString("RemoteRunPreferencePage.name");
		}
	}
	
	public RemoteRunPreferencePage() {
		super(GRID);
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

	/**
	 * Points the page's own store at the plugin store, the same store the control receives in
	 * createContents.
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}
	
	@Override
	protected void createFieldEditors() {
	}

	@Override
	protected Control createContents(Composite parent) {
		// Built on the plugin store and given the page container.
		myControl = new RemoteRunPreferenceControl(parent, Activator.getDefault().getPreferenceStore(), getContainer());
		return myControl.getControl();
	}

}
