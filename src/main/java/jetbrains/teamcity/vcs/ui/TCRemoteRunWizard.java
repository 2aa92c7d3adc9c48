/*
 * Runs a two-page Eclipse wizard for a remote run: the first page picks outgoing changes, a
 * comment and the commit options, and the second picks build configurations. The inner page
 * classes build their widgets into fields of the enclosing wizard, so the two pages and the wizard
 * share those controls. When the wizard finishes, the chosen values are copied into wizard fields,
 * and callers read them through getComment, getPreCommitType, isConfirm, getChanges and
 * getConfigurations. The comment history, the option checkboxes and the chosen configuration IDs
 * are stored in one dialog settings section, so the next run can restore them. A refresh action
 * reloads the applicable configurations in a background job, based on the changes that are
 * selected.
 */
package jetbrains.teamcity.vcs.ui;

import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.views.CommentsComposite;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.ui.PlatformUI;

public class TCRemoteRunWizard extends Wizard {
  /**
   * Serves as the page error message and also as the preview tooltip when no change is selected.
   */
  private static final String YOU_HAVE_NO_SELECTED_CHANGES =
      Messages.TCRemoteRunWizard_no_selected_changes_error_message;
  private static final String YOU_HAVE_NO_SELECTED_CONFIGURATIONS =
      Messages.TCRemoteRunWizard_no_selected_configurations_error_message;

  /**
   * Created by VcsPage.createControl and null until the page controls are built, like the other
   * control fields.
   */
  private CommentsComposite myCommentControl;
  private RunOptionsControl myRunOptions;
  /**
   * These flags and the comment are set only in performFinish; until then they keep the Java
   * defaults, false and null.
   */
  private boolean isCommit;
  private boolean isCommitIfBuildSuccess;
  private boolean isCommitIfNoNewTestsFailed;
  private boolean isConfirm;
  private String myComment;

  /**
   * Holds the changes passed to the constructor; getSelectedChangesStatus uses its length as the
   * total count.
   */
  private final SyncInfoSet myIncommingSyncInfos;
  private ChangesControl myChangesControl;
  private SyncInfoTree myOutgoingSyncInfos;

  private ConfigurationControl myConfigurationControl;
  private Collection<BuildType> mySelectedConfigurations;

  private VcsPage myVcsPage;
  private ConfigurationPage myConfigurationPage;
  /**
   * Set by the constructor and set again by the ConfigurationPage constructor, which addPages
   * calls with the same map.
   */
  private Map<BuildProject, Collection<BuildType>> myIncommingConfigurations;
  /**
   * Each page shows a preview of the other page's selection: this label sits on the changes page
   * and lists the chosen configurations, while myChangesPreview sits on the configuration page and
   * counts the chosen changes.
   */
  private CLabel myConfigurationPreview;
  private CLabel myChangesPreview;


  /**
   * Copies every value out of the pages before saving settings, so the getters hold the user's
   * choices even if saving fails; SafeRunner handles exceptions from the page saves, and the
   * wizard closes with true regardless.
   */
  public boolean performFinish() {
    myComment = myVcsPage.getComment();
    isCommit = myVcsPage.isCommit();
    isCommitIfBuildSuccess = myVcsPage.isCommitIfBuildSuccess();
    isCommitIfNoNewTestsFailed = myVcsPage.isCommitIfNoNewTestsFailed();
    isConfirm = myVcsPage.isConfirm();
    myOutgoingSyncInfos = myVcsPage.getSelectedChanges();
    mySelectedConfigurations = myConfigurationPage.getSelectedConfigurations();

    SafeRunner.run(new SafeRunnable() {
      public void run() throws Exception {
        myVcsPage.performFinish();
        myConfigurationPage.performFinish();
      }
    });
    return true;
  }

  /**
   * Saves the comment history on cancel as well, then returns the default cancel result.
   */
  public boolean performCancel() {
    SafeRunner.run(new SafeRunnable() {
      public void run() throws Exception {
        myVcsPage.performCancel();
        myConfigurationPage.performCancel();
      }
    });
    return super.performCancel();
  }

  /**
   * Keeps its own copy of the incoming changes but writes the shared wizard control fields; its
   * getters work only after createControl has run.
   */
  class VcsPage extends WizardPage {
    private final SyncInfoSet myIncommingSyncInfos;

    protected VcsPage(String pageName, SyncInfoSet syncInfos) {
      super(pageName, Messages.TCRemoteRunWizard_changes_page_title,
          SharedImages.getImageDescriptorByPath("icons/dialogs/login_title.png")); //$NON-NLS-1$
      setMessage(Messages.TCRemoteRunWizard_changes_page_message);
      myIncommingSyncInfos = syncInfos;
    }

    public SyncInfoTree getSelectedChanges() {
      return myChangesControl.getSelectedSyncInfoSet();
    }

    public boolean isConfirm() {
      return myRunOptions.isConfirm();
    }

    public boolean isCommitIfNoNewTestsFailed() {
      return myRunOptions.isCommitIfNoNewTestsFailed();
    }

    public boolean isCommitIfBuildSuccess() {
      return myRunOptions.isCommitIfBuildSuccess();
    }

    public boolean isCommit() {
      return myRunOptions.isCommitEnabled();
    }

    public String getComment() {
      return myCommentControl.getComment();
    }


    /**
     * The keys written here must match the ones createControl reads back.
     */
    public void performFinish() {
      myCommentControl.saveHistory(getDialogSettings());
      getDialogSettings().put("commit", myRunOptions.isCommitEnabled());  //$NON-NLS-1$
      getDialogSettings().put("commit_if_build_success", myRunOptions.isCommitIfBuildSuccess());  //$NON-NLS-1$
      getDialogSettings().put("commit_if_no_new_tests_failed", myRunOptions.isCommitIfNoNewTestsFailed());  //$NON-NLS-1$
      getDialogSettings().put("confirm", myRunOptions.isConfirm());  //$NON-NLS-1$
    }

    public void performCancel() {
      myCommentControl.saveHistory(getDialogSettings());
    }

    /**
     * Disposes only the changes control; the other widgets go away with their parent shell.
     */
    public void dispose() {
      myChangesControl.dispose();
    }

    /**
     * Lays out a vertical sash: the comment box and run options sit on top, and the changes viewer
     * sits below.
     */
    public void createControl(Composite parent) {
      final SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
      sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

      // getBoolean gives false for a key that was never stored, so on the first run every option
      // starts unchecked.
      final boolean commit = getDialogSettings().getBoolean("commit"); //$NON-NLS-1$
      final boolean commitIfSuccess = getDialogSettings().getBoolean("commit_if_build_success"); //$NON-NLS-1$
      final boolean commitIfNoNewTests = getDialogSettings().getBoolean("commit_if_no_new_tests_failed"); //$NON-NLS-1$
      final boolean confirm = getDialogSettings().getBoolean("confirm"); //$NON-NLS-1$

      Composite commentsPane = new Composite(sashForm, SWT.NONE);
      commentsPane.setLayout(new GridLayout(1, false));
      GridData commentsPaneData = new GridData(GridData.FILL_HORIZONTAL);
      commentsPane.setLayoutData(commentsPaneData);
      myCommentControl = new CommentsComposite(commentsPane, SWT.NONE, getDialogSettings(), Messages.TCRemoteRunWizard_comments_title, null);
      GridData commentsLayoutData = new GridData(GridData.FILL_BOTH);
      commentsLayoutData.minimumHeight = 90;
      commentsLayoutData.heightHint = 150;
      myCommentControl.getComposite().setLayoutData(commentsLayoutData);

      myRunOptions = new RunOptionsControl(commentsPane, commit, commitIfSuccess, commitIfNoNewTests, confirm);
      myRunOptions.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      myChangesControl = new ChangesControl(sashForm, SWT.NONE, myIncommingSyncInfos);

      GridData gridData = new GridData(GridData.FILL_BOTH);
      gridData.minimumHeight = 90;
      gridData.heightHint = 150;
      myChangesControl.getControl().setLayoutData(gridData);
      myChangesControl.setText(Messages.TCRemoteRunWizard_changes_viewer_title);
      myChangesControl.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

      // Wraps the configuration preview label in its own composite inside the changes control; it
      // stays empty until createPageControls calls updatePreview.
      myConfigurationPreview =
          new CLabel(new Composite(myChangesControl.getControl(), SWT.NONE), SWT.WRAP);
      myConfigurationPreview.getParent().setLayout(new GridLayout(1, false));
      myConfigurationPreview.getParent().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      myConfigurationPreview.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
      myConfigurationPreview.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

      myChangesControl.addSelectionChangedListener(new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
          validate();
        }
      });

      sashForm.layout(true);

      setControl(sashForm);
      // Runs validate once at creation so the page starts incomplete when no change is selected.
      validate();

      // Called after the controls exist, because it writes into the comment control.
      setupComment();
    }

    /**
     * Gathers the changelist names of the ITCSyncInfo entries, and prefills the comment only when
     * they all share one name that is neither null nor "<Default>". For example, two files in "Fix
     * login" give the comment "Fix login", while one file in "Fix login" and one in "<Default>"
     * give a set of size 2 and nothing is prefilled.
     */
    private void setupComment() {
      HashSet<String> changelists = new HashSet<String>();
      for (SyncInfo info : myIncommingSyncInfos.getSyncInfos()) {
        if (info instanceof ITCSyncInfo) {
          changelists.add(((ITCSyncInfo) info).getChangelist());
        }
      }
      if (changelists.size() == 1 && changelists.iterator().next() != null && !"<Default>".equals(changelists.iterator().next())) {
        myCommentControl.setComment(changelists.iterator().next());
      }
    }

    /**
     * Keeps the page incomplete and shows an error while zero changes are selected; any selection
     * clears the error.
     */
    void validate() {
      int selectedChanges = myChangesControl.getSelectedSyncInfoSet().size();
      if (selectedChanges == 0) {
        setPageComplete(false);
        setErrorMessage(YOU_HAVE_NO_SELECTED_CHANGES);
      }
      else {
        setErrorMessage(null);
        setPageComplete(true);
      }
    }
  }

  /**
   * super builds the controls of both pages, so the changes and configuration controls exist only
   * after it returns; attaching the listeners earlier would hit null fields. One listener
   * refreshes both previews for a selection change on either control.
   */
  public void createPageControls(Composite pageContainer) {
    super.createPageControls(pageContainer);
    ISelectionChangedListener previewListener = new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        updatePreview();
      }
    };
    myChangesControl.addSelectionChangedListener(previewListener);
    myConfigurationControl.addSelectionChangedListener(previewListener);
    updatePreview();

    SafeRunner.run(new SafeRunnable() {
      public void run() throws Exception {
        aboutToShow();
      }
    });
  }

  /**
   * An empty hook that runs once, after the page controls and previews are built;
   * createPageControls calls it through SafeRunner, so an exception it throws does not break
   * wizard creation.
   */
  protected void aboutToShow() {
  }

  class ConfigurationPage extends WizardPage {

    protected ConfigurationPage(String pageName, Map<BuildProject, Collection<BuildType>> configurations) {
      super(pageName, Messages.TCRemoteRunWizard_configurations_page_title,
          SharedImages.getImageDescriptorByPath("icons/dialogs/login_title.png")); //$NON-NLS-1$
      myIncommingConfigurations = configurations;
    }

    public void performCancel() {
    }

    public Collection<BuildType> getSelectedConfigurations() {
      return myConfigurationControl.getSelectedConfigurations();
    }

    /**
     * Saves the chosen configuration IDs under the same key that createControl reads.
     */
    public void performFinish() {
      saveCheckedConfigurations(myConfigurationControl.getSelectedConfigurations());
    }

    public void createControl(Composite parent) {
      Composite composite = UIUtil.createComposite(parent, 1, false);

      myConfigurationControl = new ConfigurationControl(composite, SWT.NONE);
      myConfigurationControl.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
      myConfigurationControl.setText(Messages.TCRemoteRunWizard_configurations_viewer_title);

      myConfigurationControl.setInput(myIncommingConfigurations);
      // Restores the last selection by matching the stored IDs against the current input; stored
      // IDs with no matching configuration are dropped.
      myConfigurationControl
          .setSelectedConfigurations(getCheckedConfigurations(myIncommingConfigurations, getDialogSettings().getArray(".configurations")));

      // The refresh button goes first in the toolbar, followed by a separator, and update(true)
      // forces the toolbar to redraw.
      myConfigurationControl.getToolbarManager().insert(0, new ActionContributionItem(new RefreshConfigurationAction(composite.getShell())));
      myConfigurationControl.getToolbarManager().insert(1, new Separator());
      myConfigurationControl.getToolbarManager().update(true);

      myChangesPreview = new CLabel(myConfigurationControl.getControl(), SWT.WRAP);
      myChangesPreview.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
      myChangesPreview.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));


      myConfigurationControl.addSelectionChangedListener(new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
          validate();
        }
      });

      setControl(composite);

      validate();
    }

    /**
     * Completes the page only when at least one configuration is checked.
     */
    void validate() {
      int selectedConfigCount = myConfigurationControl.getSelectedConfigurations().size();
      if (selectedConfigCount > 0) {
        setPageComplete(true);
        setErrorMessage(null);
      }
      else {
        setPageComplete(false);
        setErrorMessage(YOU_HAVE_NO_SELECTED_CONFIGURATIONS);
      }
    }

    /**
     * Deduplicates the IDs through a set, so the stored array has no repeats and no fixed order.
     */
    private void saveCheckedConfigurations(Collection<BuildType> configurations) {
      HashSet<String> buffer = new HashSet<String>();
      for (BuildType config : configurations) {
        buffer.add(config.getBuildTypeId());
      }
      getDialogSettings().put(".configurations", buffer.toArray(new String[buffer.size()])); //$NON-NLS-1$
    }
  }

  /**
   * Page order matters: changes come first, then configurations.
   */
  public void addPages() {
    myVcsPage = new VcsPage("Vcs", myIncommingSyncInfos); //$NON-NLS-1$
    addPage(myVcsPage);
    myConfigurationPage = new ConfigurationPage("Applicable Configurations", myIncommingConfigurations); //$NON-NLS-1$
    addPage(myConfigurationPage);
  }

  /**
   * Refreshes both labels under a busy cursor, whichever control fired the event.
   */
  protected void updatePreview() {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      public void run() {
        updatePreview(myConfigurationPreview, getSelectedConfigurationsStatus());
        updatePreview(myChangesPreview, getSelectedChangesStatus());
      }
    });
  }

  /**
   * On an error the label hides its image and text and shows the message only as a tooltip;
   * otherwise it shows the info icon with the message. The label and its parent are laid out again
   * so a change in text size takes effect.
   */
  private void updatePreview(CLabel preview, IStatus status) {
    if (status.matches(IStatus.ERROR)) {
      preview.setImage(null);
      preview.setText(null);
      preview.setToolTipText(status.getMessage());
    }
    else {
      preview.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
      preview.setText(status.getMessage());
      preview.setToolTipText(status.getMessage());
    }
    preview.layout(true);
    preview.getParent().layout(true);
  }

  /**
   * For example, 3 selected out of 5 incoming changes formats the pattern with 3 and 5; 0 selected
   * gives an error status.
   */
  private IStatus getSelectedChangesStatus() {
    int selected = myChangesControl.getSelectedSyncInfoSet().size();
    int all = myIncommingSyncInfos.getSyncInfos().length;
    if (selected == 0) {
      return Util.createStatus(IStatus.ERROR, YOU_HAVE_NO_SELECTED_CHANGES);
    }
    return Util.createStatus(IStatus.INFO, MessageFormat.format(Messages.TCRemoteRunWizard_selected_changes_info_pattern,
        selected, all));
  }

  /**
   * Builds a quoted, comma-separated list of names. For example, configurations "Build" and "Test"
   * give ` "Build", "Test"` (the first divider is empty, so the text starts with a space), and
   * this is formatted with the count 2. The list follows the iteration order of the collection.
   */
  private IStatus getSelectedConfigurationsStatus() {
    Collection<BuildType> selected = myConfigurationControl.getSelectedConfigurations();
    if (selected.isEmpty()) {
      return Util.createStatus(IStatus.ERROR, YOU_HAVE_NO_SELECTED_CONFIGURATIONS);
    }
    StringBuffer buffer = new StringBuffer();
    String devider = ""; //$NON-NLS-1$
    for (BuildType config : selected) {
      buffer.append(devider).append(" ").append("\"").append(config.getName()).append("\""); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
      devider = ","; //$NON-NLS-1$
    }
    return Util.createStatus(IStatus.INFO, MessageFormat.format(
        Messages.TCRemoteRunWizard_selected_configurations_info_pattern,
        selected.size(), buffer.toString()));
  }

  /**
   * Reuses the named settings section, or creates it if missing, so every instance of the wizard
   * reads and writes the same stored values.
   */
  public TCRemoteRunWizard(SyncInfoSet syncInfos, Map<BuildProject, Collection<BuildType>> configurations) {
    myIncommingSyncInfos = syncInfos;
    myIncommingConfigurations = configurations;
    IDialogSettings dialogSettings = Activator.getDefault()
        .getDialogSettings().getSection(
            "jetbrains.teamcity.ui.remoteRunDialog"); //$NON-NLS-1$

    if (dialogSettings == null) {
      dialogSettings = Activator.getDefault()
          .getDialogSettings().addNewSection(
              "jetbrains.teamcity.ui.remoteRunDialog"); //$NON-NLS-1$
    }
    setDialogSettings(dialogSettings);
    setWindowTitle(Messages.TCWizardDialog_title);
  }

  /**
   * Returns an empty set when no IDs were stored (null array). Otherwise it scans every
   * configuration of every project and keeps those whose ID appears in the array, so duplicates
   * collapse.
   */
  private Collection<BuildType> getCheckedConfigurations(Map<BuildProject, Collection<BuildType>> configurations,
                                                         String[] idarray) {
    HashSet<BuildType> result = new HashSet<BuildType>();

    if (idarray != null) {
      List<String> ids = Arrays.asList(idarray);
      for (Map.Entry<BuildProject, Collection<BuildType>> entry : configurations.entrySet()) {
        for (BuildType config : entry.getValue()) {
          if (ids.contains(config.getBuildTypeId())) {
            result.add(config);
          }
        }
      }
    }
    return result;
  }

  public String getComment() {
    return myComment;
  }

  /**
   * The commit flag gates both modes, and the build-success mode is checked first. For example,
   * commit=true with both options set gives COMMIT_IF_SUCCESSFUL, commit=true with only the
   * no-new-failures option gives COMMIT_IF_NO_NEW_FAILURES, and commit=false gives NONE.
   */
  public PreTestedCommitType getPreCommitType() {
    if (isCommit && isCommitIfBuildSuccess) {
      return PreTestedCommitType.COMMIT_IF_SUCCESSFUL;
    }
    else if (isCommit && isCommitIfNoNewTestsFailed) {
      return PreTestedCommitType.COMMIT_IF_NO_NEW_FAILURES;
    }
    else {
      return PreTestedCommitType.NONE;
    }
  }

  public boolean isConfirm() {
    return isConfirm;
  }

  public SyncInfoTree getChanges() {
    return myOutgoingSyncInfos;
  }

  public Collection<BuildType> getConfigurations() {
    return mySelectedConfigurations;
  }

  class RefreshConfigurationAction extends Action {
    private final Shell myShell;

    RefreshConfigurationAction(Shell shell) {
      super(Messages.TCRemoteRunWizard_refresh_action_name, SharedImages.getImageDescriptorByPath("icons/common/refresh.gif")); //$NON-NLS-1$
      myShell = shell;
    }

    /**
     * Schedules the reload job and shows its progress in a dialog on the wizard's shell.
     */
    public void run() {
      Job refreshJob = new Job(Messages.TCRemoteRunWizard_refresh_job_name) {
        protected IStatus run(final IProgressMonitor monitor) {
          monitor.beginTask(getName(), 100);
          try {
            // Records the checked IDs before the reload, so the same configurations can be checked
            // again in the new input.
            final HashSet<String> buffer = new HashSet<String>();
            for (BuildType config : myConfigurationControl.getSelectedConfigurations()) {
              buffer.add(config.getBuildTypeId());
            }
            SyncInfoSet syncInfos = myChangesControl.getSelectedSyncInfoSet();
            Collection<String> urls = getUrls(syncInfos);
            // Asks for the configurations that apply to the remote IDs of the selected changes,
            // passing the job's monitor for progress.
            final Map<BuildProject, Collection<BuildType>> configurations = Util.getApplicableConfigurations(urls, monitor);
            // The viewer is updated on the UI thread, and the update is skipped if the wizard was
            // closed while the job was running.
            Display.getDefault().asyncExec(new Runnable() {
              public void run() {
                if (myConfigurationControl.getControl().isDisposed()) {
                  return;
                }
                myConfigurationControl.setInput(configurations);
                myConfigurationControl
                    .setSelectedConfigurations(getCheckedConfigurations(configurations, buffer.toArray(new String[buffer.size()])));
              }
            });
          }
          catch (final SocketTimeoutException e) {
            // A timeout is shown in an error dialog on the workbench shell, posted to the UI
            // thread; the job still returns OK.
            final Shell shell = UIUtil.getWorkbenchShell();
            shell.getDisplay().asyncExec(new Runnable() {
              public void run() {
                MessageDialog.openError(shell, shell.getText(), e.getMessage());
              }
            });
          }
          finally {
            // Ends the monitor task whether the reload succeeded or threw an exception.
            monitor.done();
          }
          return Status.OK_STATUS;
        }

        // Collects the remote IDs of the ITCSyncInfo entries only, skipping other entries; the set
        // merges duplicate IDs.
        private Collection<String> getUrls(SyncInfoSet syncInfos) {
          HashSet<String> paths = new HashSet<String>(syncInfos.size());
          for (SyncInfo info : syncInfos.getSyncInfos()) {
            if (info instanceof ITCSyncInfo) {
              paths.add(((ITCSyncInfo) info).getRemoteID());
            }
          }
          return paths;
        }
      };
      refreshJob.schedule();
      PlatformUI.getWorkbench().getProgressService().showInDialog(myShell, refreshJob);
    }
  }

}
