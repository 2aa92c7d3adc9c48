/*
 * Shows a resizable dialog holding a CommentsComposite with a title and prompt, and afterwards
 * exposes the entered comment. The comment history and the dialog bounds are both kept in the
 * plugin's dialog settings under the same section id. History is loaded when the dialog area is
 * built and saved when the dialog closes through OK or Cancel. getComment reads through the
 * composite, so it needs createDialogArea to have run first.
 */
package jetbrains.teamcity.ui.views;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CommentsDialog extends TrayDialog {
  private final static String DIALOG_ID = "jetbrains.teamcity.ui.comments";

  private CommentsComposite myCommentsComposite;
  private final String myCaption;
  private final String myInitialComments;
  private final String myTitle;
  private boolean setDefaultSize;

  public CommentsDialog(final Shell shell, final String title, final String prompth, final String initialComments) {
    super(shell);
    myTitle = title;
    myCaption = prompth;
    myInitialComments = initialComments;
  }

  protected Control createDialogArea(final Composite parent) {
    final Composite spacer = new Composite(parent, SWT.NONE);
    spacer.setLayout(new GridLayout());
    spacer.setLayoutData(new GridData(GridData.FILL_BOTH));


    // The same history section is passed back to saveHistory when the dialog closes.
    myCommentsComposite = new CommentsComposite(spacer, SWT.NONE, getHistorySettings(), myCaption, myInitialComments);

    myCommentsComposite.getComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
    return spacer;
  }


  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(myTitle);
    newShell.setMinimumSize(300, 300);
    // The shell is centered only when the setDefaultSize flag is true.
    if (setDefaultSize) {
      UIUtil.center(newShell);
    }
    PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, getHelpContextID());
  }

  protected void setShellStyle(final int newShellStyle) {
    // Adds resizing to whatever style the caller asks for, so the 300 by 300 minimum is the only
    // size limit.
    super.setShellStyle(newShellStyle | SWT.RESIZE);
  }

  public String getComment() {
    final String comment = myCommentsComposite.getComment();
    if (comment != null) {
      return comment;
    }
    return "";
  }

  /**
   * Bounds use the same section id as the history, creating the section on first use.
   */
  protected IDialogSettings getDialogBoundsSettings() {
    final IDialogSettings dialogSettings = Activator.getDefault().getDialogSettings();
    final IDialogSettings settings = dialogSettings.getSection(getBoundsSettingsID());
    if (settings == null) {
      return dialogSettings.addNewSection(getBoundsSettingsID());
    }
    return settings;
  }

  protected void okPressed() {
    myCommentsComposite.saveHistory(getHistorySettings());
    super.okPressed();
  }

  protected void cancelPressed() {
    // History is saved on Cancel as well, so text typed before cancelling still shows up as a
    // recent comment next time.
    myCommentsComposite.saveHistory(getHistorySettings());
    super.cancelPressed();
  }


  /**
   * Returns the existing section or creates it, so the composite and saveHistory always receive a
   * non-null settings object.
   */
  private IDialogSettings getHistorySettings() {
    final IDialogSettings dialogSettings = Activator.getDefault().getDialogSettings();
    final IDialogSettings settings = dialogSettings.getSection(DIALOG_ID);
    if (settings == null) {
      return dialogSettings.addNewSection(DIALOG_ID);
    }
    return settings;
  }

  protected String getBoundsSettingsID() {
    return DIALOG_ID;
  }

  protected String getHelpContextID() {
    return DIALOG_ID;
  }
}
