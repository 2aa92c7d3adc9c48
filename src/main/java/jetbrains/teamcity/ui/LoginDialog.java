/*
 * Shows a login form for a server URL, user name and password, and runs the login as a background
 * LoginJob while the dialog stays open with a progress bar. Up to five recent URL and user pairs
 * are read from the plugin preference store when the form is built and written back, current
 * first, when a login is submitted or retried. The saved auto-login entry from Activator fills the
 * password and checkbox only when its URL equals the selected one. Job results arrive on the job's
 * thread and are handed to the UI thread through Display.asyncExec, which closes the dialog on
 * success or shows the error and re-enables the form. The Retry button schedules a login five
 * minutes later and closes the dialog.
 */
package jetbrains.teamcity.ui;

import com.jetbrains.teamcity.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.EclipseIDESettings;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.ExceptionUtil;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.jobs.LoginJob;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.Nullable;

/**
 * The dialog is its own ModifyListener for the three inputs, so each keystroke updates the cached
 * values and re-runs validation.
 */
public class LoginDialog extends TitleAreaDialog implements ModifyListener {
  private static final String LOGIN_DIALOG_SETTINGS_KEY = "loginDialog";

  private Combo myURLText;
  private Text myUserNameText;
  private Text myPasswordText;
  private Button myLoginOnStartupBox;

  /**
   * Copies of the input taken by modifyText and the URL selection listener; getSettings builds its
   * result from these fields, not from the widgets.
   */
  private String myURL;
  private String myUserName;
  private String myPassword;
  private boolean myIsLoginOnStartup;
  private ImageDescriptor myTitleImageDescriptor;
  private Image myTitleImage;

  /**
   * Recent URL and user pairs, always with a null password; index 0 is the most recent and becomes
   * the preselected URL.
   */
  private final List<EclipseIDESettings> mySettings = new ArrayList<EclipseIDESettings>();

  private ProgressMonitorPart myProgressIndicator;
  private Label myURLLabel;
  private Label myUserNameLabel;
  private Label myPasswordLabel;
  private Button myRetryButton;
  /**
   * When set before the dialog opens, it is shown as the first error message and makes the Retry
   * button visible from the start.
   */
  private String myInitialErrorMessage;

  /**
   * LoginDialog constructor.
   */
  public LoginDialog(Shell parentShell) {
    super(parentShell);
  }

  /**
   * Gets the settings with which the user chose to login
   * @see EclipseIDESettings
   */
  public EclipseIDESettings getSettings() {
    // A new settings object on every call, so later edits to the fields do not change a value
    // already handed to a job.
    return new EclipseIDESettings(myUserName, myPassword, myURL, Activator.getDefault().getConnectionParams(), Activator.getDefault().getProxyService());
  }

  /**
   * Predicate that indicates whether the user chose to remember the password.
   */
  public boolean isLoginOnStartup() {
    // False until okPressed or the Retry handler copies the checkbox state.
    return myIsLoginOnStartup;
  }

  public void setInitialErrorMessage(final String message) {
    myInitialErrorMessage = message;
  }

  protected void setShellStyle(int newShellStyle) {
    // RESIZE is added to whatever style is requested, so the dialog can always be resized.
    super.setShellStyle(newShellStyle | SWT.RESIZE);
  }

  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.getString("LoginDialog.title"));
  }

  protected IDialogSettings getDialogBoundsSettings() {
    // Size and position are kept in a "loginDialog" section of the plugin dialog settings, created
    // on first use so JFace always gets a section to store bounds in.
    IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection(LOGIN_DIALOG_SETTINGS_KEY);
    if (settings == null) {
      settings = Activator.getDefault().getDialogSettings().addNewSection(LOGIN_DIALOG_SETTINGS_KEY);
      return settings;
    } else {
      return settings;
    }
  }

  protected Control createContents(final Composite parent) {
    // The superclass builds the dialog area and then the button bar, so modifyText can only run
    // here, once the OK button exists; it disables OK for an invalid URL or an empty user name.
    Control control = super.createContents(parent);
    modifyText(null);
    // Runs after modifyText, which clears the message for a valid URL, so the initial message is
    // the one left showing.
    setErrorMessage(myInitialErrorMessage);
    return control;
  }

  /**
   * Create the control area. Sets the dialog labels.  Adds composite with the URL, user ID and password fields.
   */
  protected Control createDialogArea(Composite parent) {
    parent = (Composite) super.createDialogArea(parent);

    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout(2, false);
    composite.setLayout(gridLayout);
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    GridData layoutData = new GridData();

    myURLLabel = new Label(composite, SWT.NONE);
    myURLLabel.setText(Messages.getString("LoginDialog.url.label")); //$NON-NLS-1$
    myURLLabel.setLayoutData(layoutData);

    layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;

    myURLText = new Combo(composite, SWT.BORDER);
    myURLText.setLayoutData(layoutData);
    // Picking a URL from the list copies the user name of the first saved entry with that exact
    // URL, then restores the auto-login password for it and moves focus to the password field.
    myURLText.addSelectionListener(new SelectionAdapter(){
      public void widgetSelected(final SelectionEvent e) {
        final String url = myURLText.getText();
        for(EclipseIDESettings settings : mySettings) {
          if (url != null && settings.getServerUrl().equals(url)) {
            myUserNameText.setText(settings.getLogin());
            myUserNameText.selectAll();
            myUserName=settings.getLogin();
            break;
          }
        }
        myURL = myURLText.getText();
        restorePassword(myURL);
        myPasswordText.setFocus();
      }
    });

    layoutData = new GridData();
    myUserNameLabel = new Label(composite, SWT.NONE);
    myUserNameLabel.setText(Messages.getString("LoginDialog.user.label")); //$NON-NLS-1$
    myUserNameLabel.setLayoutData(layoutData);

    layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;

    myUserNameText = new Text(composite, SWT.BORDER);
    myUserNameText.setLayoutData(layoutData);
    myUserNameText.selectAll();

    layoutData = new GridData();
    myPasswordLabel = new Label(composite, SWT.NONE);
    myPasswordLabel.setText(Messages.getString("LoginDialog.password.label")); //$NON-NLS-1$
    myPasswordLabel.setLayoutData(layoutData);

    layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;

    myPasswordText = new Text(composite, SWT.PASSWORD | SWT.BORDER);
    myPasswordText.setLayoutData(layoutData);
    myPasswordText.selectAll();

    // Empty filler for the first column of the two-column grid, so the checkbox lines up under the
    // text fields.
    new Label(composite, SWT.NONE).setLayoutData(new GridData());

    layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;

    myLoginOnStartupBox = new Button(composite, SWT.CHECK);
    myLoginOnStartupBox.setText(Messages.getString("LoginDialog.remember.label")); //$NON-NLS-1$
    myLoginOnStartupBox.setLayoutData(layoutData);

    layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.grabExcessVerticalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;
    layoutData.verticalAlignment = SWT.BOTTOM;
    // The progress part spans both columns and sits at the bottom, taking any extra vertical
    // space.
    layoutData.horizontalSpan = 2;

    // SWTException from subTask, which SWT raises for example when the widget is already disposed,
    // is not passed on to whoever reports progress, such as the login job.
    myProgressIndicator = new ProgressMonitorPart(composite, null) {
      public void subTask(final String name) {
        try {
          super.subTask(name);
        } catch (SWTException e) {
          // swallow it
        }
      }
    };
    myProgressIndicator.setLayoutData(layoutData);

    setTitle(Messages.getString("LoginDialog.title")); //$NON-NLS-1$
    setMessage(Messages.getString("LoginDialog.message")); //$NON-NLS-1$

    // Fields are filled before the listeners are added, because modifyText calls getButton(OK)
    // without a null check and the button bar does not exist yet.
    loadPreferences();
    restorePassword(myURLText.getText());
    myPasswordText.addModifyListener(this);
    myUserNameText.addModifyListener(this);
    myURLText.addModifyListener(this);

    myTitleImageDescriptor = SharedImages.getImageDescriptorByPath("icons/dialogs/login_title.png"); //$NON-NLS-1$
    // The image is owned by the dialog and disposed in close.
    myTitleImage = myTitleImageDescriptor.createImage();
    setTitleImage(myTitleImage);

    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "jetbrains.teamcity.help.loginDialog");//$NON-NLS-1$
    return composite;
  }

  /**
   * Check if we need to autologin. Set the checkbox and the password text field accordingly.
   * @param url the url of the server to log in to
   */
  private void restorePassword(final String url) {
    EclipseIDESettings autologin = Activator.getDefault().loadLoginSettings();
    if(autologin != null && autologin.getServerUrl()!=null && autologin.getServerUrl().equals(url) &&
       autologin.getPassword() != null) {
        myLoginOnStartupBox.setSelection(true);
        myPasswordText.setText(new String(autologin.getPassword()));
        myPasswordText.selectAll();

    } else {
      myLoginOnStartupBox.setSelection(false);
      myPasswordText.setText("");
    }
    myPasswordText.setFocus();
  }

  /**
   * Loads the recently used server URLs and user names from plugin preferences; initializes the fields.
   */
  private void loadPreferences() {
    final Activator activator = Activator.getDefault();
    final IPreferenceStore store = activator.getPreferenceStore();
    // Slots url.0 to url.4; a slot is used only when both its url and userName keys exist, so
    // missing slots are skipped and the list may hold fewer than five.
    for (int i = 0; i < 5; i++) {
      final String url = store.contains("url." + i) ? store.getString("url." + i) : null;
      final String userName = store.contains("userName." + i) ? store.getString("userName." + i) : null;

      if(url!=null && userName!=null) {
        mySettings.add(new EclipseIDESettings(userName, null, url, activator.getConnectionParams(), activator.getProxyService()));
      }
    }

    if(!mySettings.isEmpty()) {
      // Get the first entry
      final EclipseIDESettings settings = mySettings.get(0);
      myURL = settings.getServerUrl();
      myUserNameText.setText(settings.getLogin());
      myUserNameText.selectAll();
      myUserName=settings.getLogin();

      for(EclipseIDESettings setting : mySettings) {
        myURLText.add(setting.getServerUrl());
      }

      myURLText.select(0);
      // Focus goes to the password when the first entry has a user name, otherwise to the user
      // name field.
      if (!"".equals(myUserName)) {
        myPasswordText.setFocus();
      } else {
        myUserNameText.setFocus();
      }
    }
    // Called for its effect: with no saved entries myURL is null, the URL constructor throws, and
    // the error message is set; the OK button is not there yet, which isURLValid checks.
    isURLValid(myURL);
  }

  /**
   * Persists the recently used URLs and user names, the current one first.
   */
  private void savePreferences() {
    final Activator activator = Activator.getDefault();
    final IPreferenceStore store = activator.getPreferenceStore();
    // Drops every entry for the URL being used, so it is stored once, at the front.
    for(final Iterator<EclipseIDESettings>ite = mySettings.iterator(); ite.hasNext();) {
      final EclipseIDESettings s = ite.next();
      if(s.getServerUrl().equals(myURL)) {
        ite.remove();
      }
    }

    // Removes at most one entry; with five stored entries and a new URL the list reaches six and
    // six slots are written, while loadPreferences reads back only slots 0 to 4.
    if(mySettings.size() > 5) {
      mySettings.remove(mySettings.size()-1);
    }

    // Stored with a null password, so the preference store only ever gets URLs and user names from
    // here.
    mySettings.add(0,new EclipseIDESettings(myUserName, null, myURL, activator.getConnectionParams(), activator.getProxyService()));

    // Keys for slots beyond the list size are left as they were.
    for (int i = 0; i < mySettings.size(); i++) {
      EclipseIDESettings settings = mySettings.get(i);
      store.setValue("url." + i, settings.getServerUrl());
      store.setValue("userName." + i, settings.getLogin());
    }
  }

  /**
   * Applies the URL validation checks.
   * @param url the URL to check
   * @return <tt>true</tt> if the URL is valid, <tt>false</tt> otherwise
   */
  private boolean isURLValid(final String url)  {
    try {
      new URL(url).toURI();
      return true;
    } catch (Exception error) {
      setErrorMessage(ExceptionUtil.makeHumanReadable(error));
      // getButton returns null before the button bar is created, for example during
      // createDialogArea.
      if (getButton(IDialogConstants.OK_ID) != null)
        getButton(IDialogConstants.OK_ID).setEnabled(false);
      return false;
    }
  }

  /**
   * Event handler for changes to input fields.  Handles validation.
   */
  public void modifyText(@Nullable final ModifyEvent e) {
    // Stored trimmed, so surrounding spaces never reach getSettings through this path.
    final String url = myURLText.getText().trim();
    myURL = url;

    // Returns before myUserName and myPassword are updated, so while the URL is invalid they keep
    // their earlier values and OK stays disabled.
    if(!isURLValid(url)) {
      return;
    }

    setErrorMessage(null);

    final String userName = myUserNameText.getText().trim();
    myUserName = userName;
    myPassword = myPasswordText.getText();

    // A user name is required; an empty password still enables OK.
    if ("".equals(userName)) {
      getButton(IDialogConstants.OK_ID).setEnabled(false);
    } else {
      getButton(IDialogConstants.OK_ID).setEnabled(true);
    }
  }

  /**
   * Create the button bar for the dialog.  Customized in order to add a horizontal
   * separator between the top half of the dialog and the buttons on the bottom.
   */
  protected Control createButtonBar(final Composite parent) {
    GridData layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;
    // Casts the parent's layout to GridLayout and spans every column, so the separator runs the
    // full width above the buttons.
    layoutData.horizontalSpan = ((GridLayout) parent.getLayout()).numColumns;

    new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(layoutData);
    return super.createButtonBar(parent);
  }

  /**
   * Adds the retry button in front of the standard OK and Cancel buttons.
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // BACK_ID is used as the Retry button id, which setEnabled relies on to find it.
    myRetryButton = createButton(parent, IDialogConstants.BACK_ID, Messages.getString("LoginDialog.retry.label"), false);
    myRetryButton.setVisible(myInitialErrorMessage != null);
    myRetryButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent event) {
        final TeamCitySnapshot4Eclipse server = Activator.getDefault().getSnapshot();
        // Passes no display and no progress monitor, and delays the job by 5 * 60 * 1000 = 300000
        // ms, that is five minutes.
        final LoginJob delayedLoginJob = new LoginJob(server, null, getSettings(), null);
        delayedLoginJob.schedule(5 * 60 * 1000);

        // now, save preferences and credentials
        savePreferences();
        // No job result is awaited here, so auto-login settings are saved or cleared at once,
        // unlike okPressed, which waits for success.
        myIsLoginOnStartup = myLoginOnStartupBox.getSelection();

        if (isLoginOnStartup()) {
          Activator.getDefault().saveLoginSettings(getSettings());
        } else {
          Activator.getDefault().saveLoginSettings(null);
        }
        // Closes through cancelPressed, which also logs out the current snapshot; the delayed job
        // was scheduled before this and the dialog keeps no reference to it.
        cancelPressed();
      }
    });
    super.createButtonsForButtonBar(parent);
  }

  public ProgressMonitorPart getProgressMonitor() {
    return myProgressIndicator;
  }

  /**
   * Called when the dialog is closed.
   */
  public boolean close() {
    // Null if the dialog area was never created.
    if (myTitleImage != null) {
      myTitleImage.dispose();
    }
    return super.close();
  }

  /**
   * Process the authentication request.
   */
  protected void okPressed() {
    // 1. remember what user has choosed, since it'll be instable in async mode
    // 2. save credentials in store
    // 3. run the login job
    savePreferences();

    // Read on the UI thread now; the job listener reads it later from another thread through
    // isLoginOnStartup.
    myIsLoginOnStartup = myLoginOnStartupBox.getSelection();

    // done() resets any earlier attempt before an indeterminate task starts on the now visible
    // progress part.
    getProgressMonitor().done();
    getProgressMonitor().setVisible(true);
    getProgressMonitor().beginTask(Messages.getString("LoginDialog.login.task.name"), IProgressMonitor.UNKNOWN);
    // Inputs, OK and Retry stay disabled during the login; only loginError enables them again.
    setEnabled(false);

    final EclipseIDESettings settings = getSettings();
    final Display display = getShell().getDisplay();
    final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
    // The shared snapshot gets the new settings before the job that uses it is scheduled.
    snapshot.getSettings().apply(settings);
    final Job loginJob = new LoginJob(snapshot, display, settings, myProgressIndicator);
    // done runs on the job's thread, so every UI change below goes through asyncExec.
    loginJob.addJobChangeListener(new JobChangeAdapter() {
      public void done(final IJobChangeEvent event) {
        if (event.getResult().isOK()){
          display.asyncExec(new Runnable() {
            public void run() {
              if (isLoginOnStartup()){
                Activator.getDefault().saveLoginSettings(settings);
              } else {
                Activator.getDefault().saveLoginSettings(null);
              }
              // Calls the Dialog implementation directly, skipping this override, which sets the
              // OK return code and closes the dialog.
              LoginDialog.super.okPressed();
            }
          });
        } else if (IStatus.CANCEL == event.getResult().getSeverity()) {
          final Throwable error = Util.getRootCause(event.getResult().getException());
          reportError(display, error);
          if (error instanceof IncompatiblePluginError) {
            // An incompatible plugin additionally closes the dialog and starts an update for the
            // server URL.
            processIncompatibleProtocol(display, snapshot, (IncompatiblePluginError) error);
          }
        }
      }
    });
    loginJob.schedule();
  }

  void reportError(final Display display, final Throwable e) {
    // Nothing is shown when there is no display or it is already disposed.
    if (display != null && !display.isDisposed()) {
      display.asyncExec(new Runnable() {
        public void run() {
          loginError(e);
        }
      });
    }
  }

  void processIncompatibleProtocol(final Display display, final TeamCitySnapshot snapshot, final IncompatiblePluginError err) {
    // The URL is read on the calling thread, before the runnable is posted.
    final String url = snapshot.getSettings().getServerUrl();
    if (display != null && !display.isDisposed()) {
      display.asyncExec(new Runnable() {
        public void run() {
          // The dialog closes first, then UpdateLauncher runs with the server URL and the error.
          LoginDialog.this.close();
          final UpdateLauncher updateLauncher = new UpdateLauncher(url, err);
          updateLauncher.run();
        }
      });
    }
  }

  /**
   * Handle the cancel request.
   */
  protected void cancelPressed() {
    // Marks the monitor canceled so code polling it can stop, logs out the snapshot, then closes
    // through the normal cancel path.
    myProgressIndicator.setCanceled(true);
    Activator.getDefault().getSnapshot().logout();
    super.cancelPressed();
  }

  /**
   * Update the Login dialog with the error message.  Reenable the dialog.
   * @param e the login error
   */
  private void loginError(Throwable e) {
    // The error may be posted after the dialog has closed, when getShell returns null; nothing is
    // updated then.
    if (getShell() == null || getShell().getDisplay().isDisposed()) {
      return;
    }

    String message = ExceptionUtil.makeHumanReadable(e);
    setErrorMessage(message);
    setEnabled(true);
    myProgressIndicator.done();
    myProgressIndicator.setVisible(false);
    // Retry appears after any reported failure, even when no initial error was set.
    myRetryButton.setVisible(true);
    myPasswordText.selectAll();
    myPasswordText.setFocus();
  }

  /**
   * Enable/disable the buttons and input fields in the dialog.
   * @param b <tt>true</tt> to enable, <tt>false</tt> to disable
   */
  private void setEnabled(final boolean b) {
    // BACK_ID is the Retry button created in createButtonsForButtonBar.
    getButton(IDialogConstants.OK_ID).setEnabled(b);
    getButton(IDialogConstants.BACK_ID).setEnabled(b);
    myLoginOnStartupBox.setEnabled(b);
    myURLText.setEnabled(b);
    myURLLabel.setEnabled(b);
    myPasswordText.setEnabled(b);
    myPasswordLabel.setEnabled(b);
    myUserNameText.setEnabled(b);
    myUserNameLabel.setEnabled(b);
  }
}
