/*
 * Builds one preference page with five tabs: navigation, notification, remote run, connection and
 * misc. Each tab is backed by an IPreferenceControl that owns its widgets and reads from the
 * plugin's preference store. createContents creates the tabs and controls in a fixed order, and
 * getActiveControl relies on that order to map a tab index back to its control. On OK, each
 * control writes its own values before the base page finishes. Restore Defaults resets only the
 * tab currently shown. The nested navigation control stores one of three browser choices under a
 * single string key.
 */
package jetbrains.teamcity.ui.preferences;

import jetbrains.teamcity.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TeamCityRootPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Tab content for the browser choice: three radio buttons in a group, kept in sync with the
     * key jetbrains.teamcity.browser, whose recognised values are default, external and internal.
     */
    public static class NavigationPreferenceControl implements IPreferenceControl {
        private final Composite myPage;
        private final Button myDefaultBrowser;
        private final Button myExternalBrowser;
        private final Button myInternalBrowser;
        private final IPreferenceStore myPreferenceStore;

        public NavigationPreferenceControl(final Composite parent, final IPreferenceStore store) {
            myPreferenceStore = store;
            myPage = new Composite(parent, SWT.NONE);

            myPage.setLayout(new GridLayout(1, true));
            myPage.setLayoutData(new GridData(GridData.FILL_BOTH));
            Group navigationGroup = new Group(myPage, SWT.NONE);
            navigationGroup.setText(Messages.getString("TeamCityRootPreferencePage.browser.group.label"));
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            navigationGroup.setLayoutData(gd);
            navigationGroup.setLayout(new GridLayout(1, true));
            GridData btngd = new GridData(GridData.FILL_HORIZONTAL);
            myDefaultBrowser = new Button(navigationGroup, SWT.RADIO);
            myDefaultBrowser.setText(Messages.getString("TeamCityRootPreferencePage.default.browser.label"));
            myDefaultBrowser.setLayoutData(btngd);

            myExternalBrowser = new Button(navigationGroup, SWT.RADIO);
            myExternalBrowser.setText(Messages.getString("TeamCityRootPreferencePage.external.browser.label"));
            myExternalBrowser.setLayoutData(btngd);


            myInternalBrowser = new Button(navigationGroup, SWT.RADIO);
            myInternalBrowser.setText(Messages.getString("TeamCityRootPreferencePage.internal.browser.label"));
            myInternalBrowser.setLayoutData(btngd);
            // A stored value that matches none of the three strings leaves every radio unselected,
            // because initControls then receives false for all three flags.
            String option = getPreferenceStore().getString("jetbrains.teamcity.browser");
            initControls("default".equals(option), "external".equals(option), "internal".equals(option));
        }

        public Composite getControl() {
            return myPage;
        }

        public IPreferenceStore getPreferenceStore() {
            return myPreferenceStore;
        }

        /**
         * Resets the radios from the store's default for the key without writing anything; the
         * store changes only when performOk runs afterwards.
         */
        public void performDefaults() {
            String option = getPreferenceStore().getDefaultString("jetbrains.teamcity.browser");
            initControls("default".equals(option), "external".equals(option), "internal".equals(option));

        }

        /**
         * Checks internal first, then external, and otherwise writes default, so when no radio is
         * selected (as after loading an unrecognised value) the stored value becomes default.
         */
        public void performOk() {
            if (myInternalBrowser.getSelection()) {
                getPreferenceStore().setValue("jetbrains.teamcity.browser", "internal");
            } else {
                if (myExternalBrowser.getSelection()) {
                    getPreferenceStore().setValue("jetbrains.teamcity.browser", "external");

                } else {
                    getPreferenceStore().setValue("jetbrains.teamcity.browser", "default");
                }
            }

        }

        /**
         * Each radio is set explicitly, including deselection, because calling setSelection on an
         * SWT radio button does not clear its siblings.
         */
        private void initControls(final boolean defaultBrowser, final boolean externalBrowser, final boolean internalBrowser) {
            myDefaultBrowser.setSelection(defaultBrowser);
            myExternalBrowser.setSelection(externalBrowser);
            myInternalBrowser.setSelection(internalBrowser);
        }

        public String getName() {
            return Messages.getString("TeamCityRootPreferencePage.name");
        }
    }

    /**
     * Holds one tab per control; its selection index drives getActiveControl.
     */
    private CTabFolder myTabFolder;
    private ConnectionPreferencePage.ConnectionPreferenceControl myConnectionControl;
    /**
     * These control fields stay null until createContents runs, so performOk and performDefaults
     * depend on the page contents having been created first.
     */
    private IPreferenceControl myNotificationControl;
    private IPreferenceControl myNavigationControl;
    private IPreferenceControl myRemoteRunControl;
    private IPreferenceControl myMiscControl;

    /**
     * GRID is the field-editor layout style; the activator's store is set here and again in init.
     */
    public TeamCityRootPreferencePage() {
        super(GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    /**
     * No field editors are used, because createContents is overridden and builds the tabs
     * directly.
     */
    public void createFieldEditors() {
        // empty
    }

    public void init(final IWorkbench workbench) {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        setPreferenceStore(store);
    }

    @Override
    public boolean performOk() {
        // Every tab control saves its widgets, including tabs the user never opened, since all
        // controls are built in createContents; the base class then completes the OK handling.
        myNotificationControl.performOk();
        myNavigationControl.performOk();
        myRemoteRunControl.performOk();
        myConnectionControl.performOk();
        myMiscControl.performOk();
        return super.performOk();
    }

    @Override
    protected void performDefaults() {
        // Only the visible tab is reset; the other tabs keep their edited values, and the base
        // field-editor defaults are not called.
        IPreferenceControl activeControl = getActiveControl();
        activeControl.performDefaults();
    }

    // maps the selected tab index to its control, in the order tabs are created
    private IPreferenceControl getActiveControl() {
        int seleceted = myTabFolder.getSelectionIndex();
        switch (seleceted) {
            case 1:
                return myNotificationControl;
            case 2:
                return myRemoteRunControl;
            case 3:
                return myConnectionControl;
            case 4:
                return myMiscControl;
            default:
                // Index 0 (navigation) and any other index, including -1 when nothing is selected,
                // fall through to the navigation control.
                return myNavigationControl;
        }
    }

    protected Control createContents(final Composite parent) {
        // The tab creation order below must match the index cases in getActiveControl, so adding
        // or reordering tabs means updating both.
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        myTabFolder = new CTabFolder(parent, SWT.BORDER);
        myTabFolder.setSimple(false);
// navigation
        CTabItem navigationItem = new CTabItem(myTabFolder, SWT.NONE);
        myNavigationControl = new NavigationPreferenceControl(myTabFolder, store);
        navigationItem.setText(myNavigationControl.getName());
        navigationItem.setControl(myNavigationControl.getControl());
// notification
        CTabItem notificationItem = new CTabItem(myTabFolder, SWT.NONE);
        myNotificationControl = new NotificationPreferencePage.NotificationPreferenceControl(myTabFolder, store);
        notificationItem.setText(myNotificationControl.getName());
        notificationItem.setControl(myNotificationControl.getControl());

// remote run
        CTabItem remoteRunItem = new CTabItem(myTabFolder, SWT.NONE);
        // The remote run and misc controls receive the dialog container, while the connection
        // control below receives this page itself.
        myRemoteRunControl = new RemoteRunPreferencePage.RemoteRunPreferenceControl(myTabFolder, store, getContainer());
        remoteRunItem.setText(myRemoteRunControl.getName());
        remoteRunItem.setControl(myRemoteRunControl.getControl());
// connection
        CTabItem connectionItem = new CTabItem(myTabFolder, SWT.NONE);
        myConnectionControl = new ConnectionPreferencePage.ConnectionPreferenceControl(myTabFolder,TeamCityRootPreferencePage.this, store);
        connectionItem.setText(myConnectionControl.getName());
        connectionItem.setControl(myConnectionControl.getControl());

// misc
        CTabItem miscItem = new CTabItem(myTabFolder, SWT.NONE);
        myMiscControl = new MiscPreferencePage.MiscPreferenceControl(myTabFolder, store,getContainer());
        miscItem.setText(myMiscControl.getName());
        miscItem.setControl(myMiscControl.getControl());
        // Selecting index 0 makes navigation the initial active tab, so Restore Defaults before
        // any tab switch resets the browser choice.
        myTabFolder.setSelection(0);

        return myTabFolder;
    }
}
