/*
 * Builds a titled group with a commit checkbox, a read-only combo of two commit conditions and a
 * confirmation checkbox. The combo and confirmation box are enabled only while the commit checkbox
 * is selected, and every getter reads widget state directly.
 */
package jetbrains.teamcity.vcs.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

class RunOptionsControl {

  private final Button myCommit;
  private final Combo myCommitOptions;
  private final Button myConfirm;
  private final Group myCommitOptionsGroup;


  public RunOptionsControl(Composite parent, boolean commit, boolean ifSuccess, boolean ifNoNewTests, boolean confirm) {
    myCommitOptionsGroup = new Group(parent, SWT.NONE);
    myCommitOptionsGroup.setText(Messages.RunOptionsControl_group_title);

    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    myCommitOptionsGroup.setLayoutData(gd);
    myCommitOptionsGroup.setLayout(new GridLayout(2, false));

    myCommit = new Button(myCommitOptionsGroup, SWT.CHECK);
    myCommit.setText(Messages.RunOptionsControl_commit_option_label);
    gd = new GridData();
    myCommit.setLayoutData(gd);
    myCommit.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateState();
      }
    });

    myCommitOptions = new Combo(myCommitOptionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
    myCommitOptions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    myCommitOptions.add(Messages.RunOptionsControl_if_success_item);
    myCommitOptions.add(Messages.RunOptionsControl_if_no_new_tests_item);
    // A span of two gives the confirmation checkbox its own full row below the checkbox and combo
    // pair.
    GridData slaveButtonLayoutData = new GridData(GridData.FILL_HORIZONTAL);
    slaveButtonLayoutData.horizontalSpan = 2;
    myConfirm = new Button(myCommitOptionsGroup, SWT.CHECK);
    myConfirm.setLayoutData(slaveButtonLayoutData);
    myConfirm.setText(Messages.RunOptionsControl_ask_for_confirmation_label);
    myCommit.setSelection(commit);
    myConfirm.setSelection(confirm);
    // Index 0 means commit if the build succeeds and index 1 means commit if no new tests fail;
    // when ifNoNewTests is true, index 1 is chosen regardless of ifSuccess.
    if (ifNoNewTests) {
      myCommitOptions.select(1);
    } else {
      myCommitOptions.select(0);
    }
    // Needed because setSelection fires no selection event; with commit false, the combo and
    // confirmation box start disabled.
    updateState();
  }

  protected void updateState() {
    boolean commitEnabled = isCommitEnabled();
    myCommitOptions.setEnabled(commitEnabled);
    myConfirm.setEnabled(commitEnabled);
  }

  public Control getControl() {
    return myCommitOptionsGroup;
  }

  public boolean isCommitEnabled() {
    return myCommit.getSelection();
  }

  /**
   * The combo is read-only and always has an item selected from the constructor, so exactly one of
   * this and isCommitIfNoNewTestsFailed is true.
   */
  public boolean isCommitIfBuildSuccess() {
    return myCommitOptions.getSelectionIndex() == 0;
  }

  public boolean isCommitIfNoNewTestsFailed() {
    return myCommitOptions.getSelectionIndex() == 1;
  }

  public boolean isConfirm() {
    return myConfirm.getSelection();
  }
}
