/*
 * Lets the user choose where shelved changes go: an existing shelved change set picked from a
 * read-only combo, or a new one described in a ChangeSetControl. Two radio buttons set a shared
 * mode field, enable one input, disable the other and call validate(). validate() either requires
 * a non-blank new name or passes the selected existing set to an optional caller-supplied
 * validator, and shows any failure as the dialog's error message. On OK the checks run again, then
 * the chosen set, name and description are copied into fields that callers read through getters
 * after the dialog has closed.
 */
package jetbrains.teamcity.ui.dialog;

import java.util.Collection;

import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.controls.ChangeSetControl;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.jetbrains.annotations.NotNull;

public class ShelveAddToChangeSetDialog extends TitleAreaDialog {
    /**
     * Tells callers which of the two results to use after OK; getMode() returns the value of the
     * last radio button the user picked.
     */
    public static enum Mode {
        USE_EXISTSING,
        CREATE_NEW
    }

    /**
     * Called only in USE_EXISTSING mode and only when a set is selected; a non-OK status blocks OK
     * and its message becomes the error text.
     */
    public static interface IDialogValidator {
        @NotNull IStatus validate(@NotNull IShelvedChangeSet changeSet);
    }

    private static final String DIALOG_ID = "jetbrains.teamcity.ui.dialog.ShelveAddToChangeSetDialog";

    /**
     * Starts as USE_EXISTSING even before any radio button is selected, so validate() checks the
     * existing-set branch on first display.
     */
    private Mode myMode = Mode.USE_EXISTSING;
    private ComboViewer myUseExistingCombo;
    private ChangeSetControl myChangeSetControl;
    /**
     * Holds the caller's preselection, which may be null; okPressed overwrites it with the combo
     * selection whenever that selection is non-empty.
     */
    private IShelvedChangeSet myTargetChangeset;
    /**
     * Set only in okPressed, so this and myDescription stay null if the dialog is cancelled.
     */
    private String myName;
    private String myDescription;
    /**
     * Not copied: the combo's content provider reads this collection each time it asks for
     * elements.
     */
    private final Collection<IShelvedChangeSet> myExistsingSets;
    private final String myPrompt;
    private final IDialogValidator myValidator;
    private Button myOpenCheck;
    private Image myTitleImage;

    public ShelveAddToChangeSetDialog(final Shell shell, final String prompt, final Collection<IShelvedChangeSet> existsing,
                                      final IShelvedChangeSet targetChangeSet,
                                      final IDialogValidator validator) {
        super(shell);
        this.myPrompt = prompt;
        this.myExistsingSets = existsing;
        this.myValidator = validator;
        this.myTargetChangeset = targetChangeSet;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        this.setTitle("Shelve");
        this.setMessage("Stores your changes for next usage");

        final Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new GridLayout());
        root.setLayoutData(new GridData(GridData.FILL_BOTH));
        final Group group = new Group(root, SWT.NONE);
        group.setText(this.myPrompt);
        final GridLayout groupLayout = new GridLayout(1, false);
        group.setLayout(groupLayout);
        group.setLayoutData(new GridData(GridData.FILL_BOTH));

        final Button useExistingButton = new Button(group, SWT.RADIO);
        useExistingButton.setText("Existing");
        useExistingButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // READ_ONLY means the user can only pick one of the loaded sets, never type a new name
        // here.
        this.myUseExistingCombo =
                new ComboViewer(group, SWT.HORIZONTAL | SWT.READ_ONLY);
        this.myUseExistingCombo.getControl()
                .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Must run after the combo exists and before the final validate() call, which reads the
        // combo's selection.
        this.loadChangesetsTo(this.myUseExistingCombo);

        final Button useNewButton = new Button(group, SWT.RADIO);
        useNewButton.setText("New");
        final GridData newButtonLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        newButtonLayoutData.verticalIndent = 5;
        useNewButton.setLayoutData(newButtonLayoutData);

        // Shares the dialog's persistent settings section with the control.
        this.myChangeSetControl = new ChangeSetControl(group, this.getDialogSettings());

        // SWT fires widgetSelected on both the radio button being deselected and the one being
        // selected; the getSelection() check makes only the newly selected button change the mode.
        useExistingButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (useExistingButton.getSelection()) {
                    ShelveAddToChangeSetDialog.this.myMode = Mode.USE_EXISTSING;
                    ShelveAddToChangeSetDialog.this.myUseExistingCombo.getControl().setEnabled(true);
                    ShelveAddToChangeSetDialog.this.myChangeSetControl.setEnabled(false);
                    ShelveAddToChangeSetDialog.this.validate();
                }
            }
        });
        useNewButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (useNewButton.getSelection()) {
                    ShelveAddToChangeSetDialog.this.myMode = Mode.CREATE_NEW;
                    ShelveAddToChangeSetDialog.this.myUseExistingCombo.getControl().setEnabled(false);
                    ShelveAddToChangeSetDialog.this.myChangeSetControl.setEnabled(true);
                    ShelveAddToChangeSetDialog.this.validate();
                }
            }
        });


        // preselect the "Existing" option once the dialog is shown
        this.getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Setting the selection from code fires no widgetSelected event, so this changes
                // only the button's look; myMode keeps its initial value.
                useExistingButton.setSelection(true);
            }
        });

        // validation
        this.myUseExistingCombo.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                ShelveAddToChangeSetDialog.this.validate();
            }
        });

        // hyperlink pane
        final Composite hyperlinkPane = new Composite(parent, SWT.NONE);
        final GridLayout hyperlinkLayout = new GridLayout(4, false);
        hyperlinkLayout.horizontalSpacing = 0;
        hyperlinkLayout.marginWidth = 15;
        hyperlinkPane.setLayout(hyperlinkLayout);
        hyperlinkPane.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        this.myOpenCheck = new Button(hyperlinkPane, SWT.CHECK);
        this.myOpenCheck.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final Label prefixLabel = new Label(hyperlinkPane, SWT.NONE);
        prefixLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        prefixLabel.setText("  Open");
        final Hyperlink link = new Hyperlink(hyperlinkPane, SWT.WRAP);
        link.setText("\"TeamCity Shelf\"");
        // Matches the shell background so the link does not show as a differently coloured box.
        link.setBackground(this.getShell().getBackground());
        link.setForeground(JFaceColors.getHyperlinkText(this.getShell().getDisplay()));
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkEntered(final HyperlinkEvent e) {
                link.setUnderlined(true);
            }

            @Override
            public void linkExited(final HyperlinkEvent e) {
                link.setUnderlined(false);
            }

            @Override
            public void linkActivated(final HyperlinkEvent e) {
                ShelveAddToChangeSetDialog.this.openShelf();
            }
        });
        link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final Label postfixLabel = new Label(hyperlinkPane, SWT.NONE);
        postfixLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        postfixLabel.setText("view next to action");
        new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(
                GridData.FILL_HORIZONTAL));


        // The dialog owns this image; close() disposes it.
        this.myTitleImage = SharedImages.getImageDescriptorByPath("icons/dialogs/login_title.png").createImage();
        this.setTitleImage(this.myTitleImage);

        // Runs once at build time so that, for example, a preselected set rejected by the
        // validator shows its error at once.
        this.validate();

        return root;
    }

    /**
     * A PartInitException is only logged, so a view that cannot be opened never breaks the link
     * click or OK.
     */
    private void openShelf() {
        try {
            UIUtil.getActiveWorkbenchWindow()
                    .getActivePage()
                    .showView("jetbrains.teamcity.vcs.ui.ShelfView");
        } catch (final PartInitException ex) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", ex);
        }

    }

    /**
     * Returns false after setting an error message, or clears the message and returns true. For
     * example, a new name of "   " fails because it is all spaces, while an existing-set choice
     * passes when there is no validator or nothing is selected.
     */
    protected boolean validate() {
        switch (this.myMode) {
            case CREATE_NEW:
                if (StringUtil.isEmptyOrSpaces(this.myChangeSetControl.getName())) {
                    this.setErrorMessage("New ChangeSet name cannot be empty");
                    return false;
                }
                break;
            // Last case, so no break is needed before clearing the error.
            case USE_EXISTSING:
                if (this.myValidator != null) {
                    final IShelvedChangeSet selected =
                            (IShelvedChangeSet) ((IStructuredSelection) this.myUseExistingCombo.getSelection()).getFirstElement();
                    if (selected != null) {
                        final IStatus validation = this.myValidator.validate(selected);
                        if (!validation.isOK()) {
                            this.setErrorMessage(validation.getMessage());
                            return false;
                        }
                    }
                }
        }
        this.setErrorMessage(null);
        return true;
    }

    /**
     * The content provider ignores its input and returns the stored collection as an array. The
     * comparator puts a set whose isDefault() is true first and orders the rest by name, so sets
     * "b", "a" and default "x" appear as x, a, b.
     */
    private void loadChangesetsTo(final ComboViewer viewer) {
        viewer.setContentProvider(new IStructuredContentProvider() {

            @Override
            public void inputChanged(final Viewer viewer, final Object oldInput,
                                     final Object newInput) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public Object[] getElements(final Object inputElement) {
                return ShelveAddToChangeSetDialog.this.myExistsingSets.toArray(new IShelvedChangeSet[ShelveAddToChangeSetDialog.this.myExistsingSets.size()]);
            }

        });
        viewer.setComparator(new ViewerComparator() {

            @Override
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                if (e1 instanceof IShelvedChangeSet && e2 instanceof IShelvedChangeSet) {
                    if (((IShelvedChangeSet) e1).isDefault()) {
                        return -1;
                    } else if (((IShelvedChangeSet) e2).isDefault()) {
                        return 1;
                    } else {
                        return ((IShelvedChangeSet) e1).getName()
                                .compareTo(((IShelvedChangeSet) e2).getName());
                    }
                } else {
                    return super.compare(viewer, e1, e2);
                }
            }

        });
        viewer.setInput(this.myExistsingSets);
        // With no target, index 0 is picked, which after sorting is the default set if one exists;
        // on an empty combo SWT ignores the call and nothing is selected.
        if (this.myTargetChangeset == null) {
            viewer.getCombo().select(0);
        } else {
            viewer.setSelection(new StructuredSelection(this.myTargetChangeset));
        }
    }

    /**
     * Looks up the section by DIALOG_ID and creates it on first use, so later calls and later
     * dialogs reuse the same stored values.
     */
    private IDialogSettings getDialogSettings() {
        IDialogSettings settings =
                Activator.getDefault().getDialogSettings().getSection(ShelveAddToChangeSetDialog.DIALOG_ID);

        if (settings == null) {
            settings =
                    Activator.getDefault().getDialogSettings()
                            .addNewSection(ShelveAddToChangeSetDialog.DIALOG_ID);
        }

        return settings;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("TeamCity Shelve");
        // Keeps the resizable shell large enough for the group and the hyperlink row.
        newShell.setMinimumSize(350, 450);
        UIUtil.center(newShell);
        PlatformUI.getWorkbench()
                .getHelpSystem()
                .setHelp(newShell, "jetbrains.teamcity.help.ui.dialog.ShelveAddToChangeSetDialog");
    }

    @Override
    protected void setShellStyle(final int newShellStyle) {
        // Adds resizing to whatever style the caller asked for.
        super.setShellStyle(newShellStyle | SWT.RESIZE);
    }

    /**
     * Lets JFace store and restore the dialog's size and position in the same section used by the
     * ChangeSetControl.
     */
    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        return this.getDialogSettings();
    }

    @NotNull
    public Mode getMode() {
        return this.myMode;
    }

    /**
     * The widget values must be read before super.okPressed(), which closes the dialog and
     * disposes the widgets; an invalid state returns early and leaves the dialog open.
     */
    @Override
    protected void okPressed() {
        if (!this.validate()) {
            return;
        }
        // The combo selection and the new-set fields are both copied whatever the mode, so callers
        // must use getMode() to decide which result applies.
        if (!this.myUseExistingCombo.getSelection().isEmpty()) {
            this.myTargetChangeset =
                    (IShelvedChangeSet) ((IStructuredSelection) this.myUseExistingCombo.getSelection()).getFirstElement();
        }
        this.myName = this.myChangeSetControl.getName();
        this.myDescription = this.myChangeSetControl.getDesription();
        if (this.myOpenCheck.getSelection()) {
            // Deferred with asyncExec so the view opens after the dialog has closed rather than
            // while it is still modal.
            this.getShell().getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    ShelveAddToChangeSetDialog.this.openShelf();
                }

            });
        }
        super.okPressed();
    }

    /**
     * Null unless the dialog ended through OK.
     */
    public String getName() {
        return this.myName;
    }

    public String getDescription() {
        return this.myDescription;
    }

    /**
     * Returns the caller's preselection when OK was pressed with an empty combo, or null if
     * neither was set.
     */
    public IShelvedChangeSet getChangeSet() {
        return this.myTargetChangeset;
    }

    @Override
    public boolean close() {
        if (this.myTitleImage != null) {
            this.myTitleImage.dispose();
        }
        return super.close();
    }
}
