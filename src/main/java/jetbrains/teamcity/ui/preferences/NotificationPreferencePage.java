/*
 * Builds an Eclipse preference page whose body comes from the nested control rather than from
 * field editors. createContents builds the control on the plugin's preference store, and the page
 * passes OK and Restore Defaults on to it. The control holds three check boxes: one enables IDE
 * notifications, and two auto-hide public and private build notifications. It reads their state
 * from the store on construction and writes all three back on OK. The two auto-hide boxes are
 * enabled only while the notification box is checked. createContents must run before performOk or
 * performDefaults, since both use the control it creates.
 */
package jetbrains.teamcity.ui.preferences;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class NotificationPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	/**
	 * Assigned in createContents and null until the page's contents have been built.
	 */
	private IPreferenceControl myControl;
		
	/**
	 * Owns the widgets and the store for the notification settings; being public and static, it
	 * needs no enclosing page instance to exist.
	 */
	public static class NotificationPreferenceControl implements IPreferenceControl {
		private final Button myNotificationEnabled;
		private final Button myAutohidePublicBuilds;
		private final Button myAutohidePrivateBuilds;
		private final IPreferenceStore myPreferenceStore;
		private final Composite myPage;

		/**
		 * Builds all widgets under parent first and loads the stored values last, because
		 * initControls and updateState touch all three buttons.
		 */
		public NotificationPreferenceControl(final Composite parent, IPreferenceStore store) {
			myPreferenceStore = store;
			
			myPage = new Composite(parent, SWT.NONE);
			myPage.setLayout(new GridLayout(1, true));
			myPage.setLayoutData(new GridData(GridData.FILL_BOTH));			

			Group preferenceGroup = new Group(myPage, SWT.NONE);
			preferenceGroup.setText(Messages.getString("NotificationPreferencePage.ide.notification.group.title"));			
			preferenceGroup.setLayout(new GridLayout(1, false));
			GridData autohideLayout = new GridData(GridData.FILL_HORIZONTAL);
			preferenceGroup.setLayoutData(autohideLayout);
			
			myNotificationEnabled = new Button(preferenceGroup, SWT.CHECK);
			myNotificationEnabled.setText(Messages.getString("NotificationPreferencePage.ide.notification.enable.text"));
			// Either selection event re-runs the enablement rule, so the indented boxes follow the
			// master box as soon as it is toggled.
			myNotificationEnabled.addSelectionListener(new SelectionListener() {				
				public void widgetDefaultSelected(SelectionEvent e) {
					updateState();
				}				
				public void widgetSelected(SelectionEvent e) {
					updateState();					
				}
			});
			
			// The 18-pixel indent presents the auto-hide boxes as children of the enable box.
			GridData childLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			childLayoutData.horizontalIndent = 18;
			
			myAutohidePublicBuilds = new Button(preferenceGroup, SWT.CHECK);
			myAutohidePublicBuilds.setText(Messages.getString("NotificationPreferencePage.ide.notification.autohide.public.text"));
			myAutohidePublicBuilds.setLayoutData(childLayoutData);
			
			myAutohidePrivateBuilds = new Button(preferenceGroup, SWT.CHECK);
			myAutohidePrivateBuilds.setText(Messages.getString("NotificationPreferencePage.ide.notification.autohide.private.text"));
			// The private-builds box gets the same fill and indent as the public one, so both
			// children line up under the enable box.
			childLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			childLayoutData.horizontalIndent = 18;
			myAutohidePrivateBuilds.setLayoutData(childLayoutData);
			// Reads current values; a key that was never set returns its registered default, or
			// false if none was registered.
			initControls(getPreferenceStore().getBoolean("jetbrains.teamcity.notification.enablemed"), 
					     getPreferenceStore().getBoolean("jetbrains.teamcity.notification.autohide.public.build"), 
					     getPreferenceStore().getBoolean("jetbrains.teamcity.notification.autohide.private.build"));
		}
		
		public Composite getControl() { return myPage; }
		
		public IPreferenceStore getPreferenceStore() { return myPreferenceStore; }
		
		/**
		 * Shared by the constructor and performDefaults: it sets selections first and then
		 * recomputes enablement. For example, enabled=false and public=true leaves the public box
		 * checked but greyed out.
		 */
		private void initControls(boolean isEnabled, boolean isAutohidePublic, boolean isAutohidePrivate) {
			myNotificationEnabled.setSelection(isEnabled);
			myAutohidePublicBuilds.setSelection(isAutohidePublic);
			myAutohidePrivateBuilds.setSelection(isAutohidePrivate);
			updateState();
		}
		
		/**
		 * Only enablement changes here and selections are kept, so unchecking and rechecking the
		 * master box restores the children's earlier choices.
		 */
		private void updateState() {
			myAutohidePublicBuilds.setEnabled(myNotificationEnabled.getSelection());
			myAutohidePrivateBuilds.setEnabled(myNotificationEnabled.getSelection());
		}
		
		/**
		 * Writes all three selections whether or not the children are enabled; nothing reaches the
		 * store until this runs.
		 */
		public void performOk() {
			getPreferenceStore().setValue("jetbrains.teamcity.notification.enablemed", myNotificationEnabled.getSelection());
			getPreferenceStore().setValue("jetbrains.teamcity.notification.autohide.public.build", myAutohidePublicBuilds.getSelection());
			getPreferenceStore().setValue("jetbrains.teamcity.notification.autohide.private.build", myAutohidePrivateBuilds.getSelection());
		}

		/**
		 * Resets only the widgets from the registered defaults; the store keeps its values until
		 * performOk.
		 */
		public void performDefaults() {
			initControls(getPreferenceStore().getDefaultBoolean("jetbrains.teamcity.notification.enablemed"), 
					     getPreferenceStore().getDefaultBoolean("jetbrains.teamcity.notification.autohide.public.build"), 
					     getPreferenceStore().getDefaultBoolean("jetbrains.teamcity.notification.autohide.private.build"));
		}
		
		public String getName() {
			return Messages.getString("NotificationPreferencePage.name");
		}
	}
	
	/**
	 * GRID style is passed, but the page's body comes from createContents.
	 */
	public NotificationPreferencePage() {
		super(GRID);
	}
	
	/**
	 * Widgets are reset before the superclass runs its own default handling.
	 */
	protected void performDefaults() {
		myControl.performDefaults();		
		super.performDefaults();
	}
	
	/**
	 * Saves the control's values, then lets the superclass finish and supply the result.
	 */
	public boolean performOk() {
		myControl.performOk();
		return super.performOk();
	}

	@Override
	protected void createFieldEditors() {
	}

	/**
	 * Supplies the control, bound to the plugin store, as the page contents.
	 */
	protected Control createContents(Composite parent) {
		myControl = new NotificationPreferenceControl(parent, Activator.getDefault().getPreferenceStore());
		return myControl.getControl();
	}

	public void init(IWorkbench workbench) {}

}
