/*
 * Shows a dialog for picking the user to assign, with a comment area from the parent dialog below
 * a read-only combo. The combo lists, in order, a "me" entry for the current user, a committers
 * header followed by the committers sorted by label, and an all-users header followed by all users
 * sorted the same way. Headers wrap no user, so OK is enabled only while a real user entry is
 * selected. okPressed stores that user, and callers read it through getUser.
 */
package jetbrains.teamcity.ui.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import jetbrains.buildServer.users.User;
import jetbrains.buildServer.users.UserSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssignResponsibilityDialog extends CommentsDialog {

  private static final String DIALOG_ID = "jetbrains.teamcity.ui.assign.responsibility";

  private ComboViewer myCombo;
  private final User myCurrent;
  private final UserSet<User> myCommiters;
  private final UserSet<User> myAll;
  /**
   * Stays null until OK is pressed with an entry that wraps a user.
   */
  private User myUser;


  public AssignResponsibilityDialog(final Shell shell, @NotNull final User current, @NotNull final UserSet<User> commiters, @NotNull final UserSet<User> all) {
    super(shell, Messages.getString("AssignResponsibilityDialog.dialog_title"), Messages.getString("AssignResponsibilityDialog.comments_part_label"), ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    myCurrent = current;
    myCommiters = commiters;
    myAll = all;
  }

  @Override
  protected Control createDialogArea(final Composite parent) {
    final Composite root = new Composite(parent, SWT.NONE);
    root.setLayoutData(new GridData(GridData.FILL_BOTH));
    final GridLayout rootLayout = new GridLayout();
    root.setLayout(rootLayout);
    final Label userLabel = new Label(root, SWT.NONE);
    userLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    userLabel.setText(Messages.getString("AssignResponsibilityDialog.user_part_label")); //$NON-NLS-1$
    // Read-only, so only listed entries can be chosen.
    myCombo = new ComboViewer(root, SWT.BORDER | SWT.READ_ONLY);
    myCombo.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    myCombo.setContentProvider(new IStructuredContentProvider() {
      public void dispose() {         
      }
      public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {        
      }
      // Ignores the input and rebuilds the list from the dialog's fields each time it is called.
      public Object[] getElements(final Object inputElement) {
        ArrayList<UsersWrapper> out = new ArrayList<UsersWrapper>();
        out.add(new UsersWrapper(Messages.getString("AssignResponsibilityDialog.me_reserved_user_name"), myCurrent));
        // Header entries carry a null user, which the selection listener uses to disable OK.
        out.add(new UsersWrapper(Messages.getString("AssignResponsibilityDialog.committers_reserved_group_name"), (User)null));
        out.addAll(getOrderedUsers(myCommiters.getUsers()));
        out.add(new UsersWrapper(Messages.getString("AssignResponsibilityDialog.all_users_reserved_group_name"), (User)null));
        out.addAll(getOrderedUsers(myAll.getUsers()));
        return out.toArray(new Object[out.size()]);
        
      }      
    });
    // The empty array only gives the viewer an input so that getElements runs.
    myCombo.setInput(new Object[] {});
    try {
        // Index 0 is the "me" entry for the current user.
        myCombo.getCombo().select(0);
    } catch (Exception e) {
        // the viewer may wrap a CCombo instead of a Combo
        myCombo.getCCombo().select(0);
    }
    myCombo.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event) {          
          UsersWrapper user = (UsersWrapper)((IStructuredSelection)myCombo.getSelection()).getFirstElement();
          if (user != null && user.getDelegate() != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(true);        
          } else {
            getButton(IDialogConstants.OK_ID).setEnabled(false);          
          }
      }
    });
    // Passing root as the parent places the inherited comment section below the combo; its margins
    // are zeroed so it lines up with the combo.
    final Composite parentContent = (Composite)super.createDialogArea(root);
    ((GridLayout)parentContent.getLayout()).marginHeight = 0;
    ((GridLayout)parentContent.getLayout()).marginWidth = 0;
    return root;
  }

  
  /**
   * Sorts by display label; the TreeSet drops any user whose label equals one already added, since
   * the comparator treats them as the same.
   */
  private Collection<UsersWrapper> getOrderedUsers(final Collection<User> in) {
    TreeSet<UsersWrapper> collector = new TreeSet<UsersWrapper>(new Comparator<UsersWrapper>() { 
      public int compare(final UsersWrapper o1, final UsersWrapper o2) {
          return o1.getName().compareTo(o2.getName());        
      }
    });    
    for (User user: in) {
      // Label is the username followed by the descriptive name in parentheses, for example "admin
      // (Administrator)".
      collector.add(new UsersWrapper(String.format("%s (%s)", user.getUsername(), user.getDescriptiveName()), user));
    }
    return collector;    
  }
  
  @Override
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    // Minimum size is 300 by 350 pixels.
    newShell.setMinimumSize(300, 350);
  }

  public User getUser() {
    return myUser;
  }

  @Override
  protected String getHelpContextID() {
    return "jetbrains.teamcity.help.ui.startInvestigation"; //$NON-NLS-1$
  }

  protected void okPressed() {
    final UsersWrapper selection = (UsersWrapper)((IStructuredSelection)myCombo.getSelection()).getFirstElement();
    // A header entry leaves myUser unchanged before the dialog closes.
    if (selection != null && selection.getDelegate() != null) {
      myUser = selection.getDelegate();
    }
    super.okPressed();
  }

  protected String getBoundsSettingsID() {
    return DIALOG_ID;
  }


  /**
   * Pairs a display label with either one user or a set of users; the combo shows the label
   * through toString.
   */
  static class UsersWrapper {
    private User myDelegate;
    private final String myName;
    private Set<User> myDelegates;

    UsersWrapper(@NotNull final String nick, @Nullable final User delegate) {
        myName = nick;
        myDelegate = delegate;
    }

    /**
     * Leaves the single delegate null, so getDelegate returns null for wrappers built this way.
     */
    UsersWrapper(@NotNull final String nick, final Set<User> delegates) {
        myName = nick;
        myDelegates = delegates;
    }

    public User getDelegate() {
        return myDelegate;
    }
    
    public String getName() {
        return myName;
    }
    
    public Set<User> getDelegates() {
        return myDelegates;
    }
    
    public String toString() {
        return getName();
    }

  }
}
