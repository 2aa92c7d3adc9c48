package jetbrains.teamcity.ui.views;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.ViewPart;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view of data from the TeamCity server. While the user is logged in it shows its tree (and whatever the subclass
 * puts beside it); otherwise it shows a pane that says so, with a button that opens the login dialog. The tree is
 * rebuilt from each new server summary, and the view's toolbar is shown only with the tree.
 */
public abstract class AbstractRemoteTreeViewer extends ViewPart implements IOpenListener {

  protected StackLayout myTopLayout;
  protected Control myLoginControl;
  protected Button myLoginButton;

  private Composite myTopControl;
  private Control myTreeControl;
  private Label myLoginMessage;
  private ILabelProvider myLabelProvider;
  private TeamCityIDEAdapter mySummaryListener;
  private StateChangedListener myStateListener;

  @Override
  public void createPartControl(final Composite parent) {
    // Both panes are children of this composite; StackLayout shows only its topControl.
    myTopControl = new Composite(parent, SWT.NONE);
    myTopControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    myTopLayout = new StackLayout();
    myTopControl.setLayout(myTopLayout);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(myTopControl, getContextHelpID());

    myLoginControl = createLoginControl(myTopControl);
    myTreeControl = createTreeViewerControl(myTopControl);
    // The view starts on the login pane, so isTreeVisible is false until showState switches to the
    // tree.
    myTopLayout.topControl = myLoginControl;
    // Gets the view's own parent, so what it creates is outside the stack and is not swapped out
    // with the tree.
    createChildPartControl(parent);

    hookContextMenu();
    getSite().setSelectionProvider(getSelectionProvider());
    // Fill the toolbar before showState runs, so updateToolbar can hide its items while the login
    // pane is shown.
    initToolbar(getViewSite().getActionBars().getToolBarManager());

    mySummaryListener = new TeamCityIDEAdapter() {
      @Override
      public boolean isActive() {
        // Summaries are ignored while the login pane is shown; showState calls handleUpdate when
        // the tree comes back.
        return isTreeVisible();
      }

      @Override
      public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
        handleUpdate();
      }
    };
    // Both listeners are removed in dispose.
    Activator.getDefault().getNotificationDispatcher().addListener(mySummaryListener, NotificationDispatcher.Scope.ALL);
    myStateListener = new StateChangedListener() {
      public void stateChanged(@NotNull final StateChangedEvent event) {
        showState(event.getNewState());
      }
    };
    Activator.getDefault().getIDE().addListener(myStateListener);

    // With no snapshot the state is null, which shows the login pane with the "not logged in"
    // text.
    showState(getSnapshot() != null ? getSnapshot().getState() : null);
  }

  private Control createLoginControl(final Composite parent) {
    final Composite pane = getToolkit().createComposite(parent);
    pane.setLayout(new GridLayout(1, false));
    myLoginMessage = getToolkit().createLabel(pane, "", SWT.WRAP);
    myLoginMessage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    myLoginButton = getToolkit().createButton(pane, jetbrains.teamcity.ui.Messages.getString("LoginAction.login.text"), SWT.PUSH);
    myLoginButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        Activator.getDefault().getIDE().invokeManualLogin(null);
      }
    });
    return pane;
  }

  /**
   * Shows the tree while logged in and the login pane otherwise; runs on the UI thread.
   */
  private void showState(@Nullable final TeamCityState state) {
    final Display display = PlatformUI.getWorkbench().getDisplay();
    // State events may come from any thread; widgets are touched only on the UI thread. The view
    // may be disposed before this runs, hence the check below.
    display.asyncExec(new Runnable() {
      public void run() {
        if (myTopControl == null || myTopControl.isDisposed()) {
          return;
        }
        final boolean loggedIn = state == TeamCityState.LOGGED_IN;
        // Read before topControl changes, so a switch from the login pane to the tree can be
        // detected.
        final boolean wasShown = isTreeVisible();
        // Every state other than LOGGING_IN, null included, shows the "not logged in" text.
        myLoginMessage.setText(state == TeamCityState.LOGGING_IN ? "Logging in to TeamCity..." : "You are not logged in to TeamCity.");
        // The button is disabled while a login is in progress.
        myLoginButton.setEnabled(state != TeamCityState.LOGGING_IN);
        myTopLayout.topControl = loggedIn ? myTreeControl : myLoginControl;
        // StackLayout shows the new topControl only after a layout pass.
        myTopControl.layout(true, true);
        updateToolbar(loggedIn);
        // Summaries that arrived while the tree was hidden were skipped, so the tree is rebuilt
        // once, when it appears.
        if (loggedIn && !wasShown) {
          handleUpdate();
        }
      }
    });
  }

  /**
   * @return true while the view shows its tree (the user is logged in)
   */
  protected boolean isTreeVisible() {
    // May be called before createPartControl has finished, for example by the summary listener's
    // isActive.
    return myTopLayout != null && myTreeControl != null && myTopLayout.topControl == myTreeControl;
  }

  protected FormToolkit getToolkit() {
    return Activator.getDefault().getFormToolkit(getSite().getShell().getDisplay());
  }

  protected TeamCitySnapshot4Eclipse getSnapshot() {
    return Activator.getDefault().getSnapshot();
  }

  protected ILabelProvider getLabelProvider() {
    // Created on first use and disposed in dispose; later calls get the same instance.
    if (myLabelProvider == null) {
      myLabelProvider = createLabelProvider();
    }
    return myLabelProvider;
  }

  /**
   * Fills the view's toolbar; subclasses add their actions first and then call this, which adds the group for
   * contributions.
   */
  protected void initToolbar(final IToolBarManager toolbar) {
    toolbar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
  }

  /**
   * Brings the toolbar up to date; subclasses set the state of their actions and then call this, which shows the
   * toolbar's items only while the tree is shown.
   */
  protected void updateToolbar(final boolean viewerShown) {
    final IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
    boolean changed = false;
    for (IContributionItem item : toolbar.getItems()) {
      // Only items whose visibility differs are changed, and the toolbar is updated only if one
      // did.
      if (item.isVisible() != viewerShown) {
        item.setVisible(viewerShown);
        changed = true;
      }
    }
    if (changed) {
      toolbar.update(true);
    }
  }

  @Override
  public void dispose() {
    // The fields are null if createPartControl never ran or failed before adding the listener.
    if (mySummaryListener != null) {
      Activator.getDefault().getNotificationDispatcher().removeListener(mySummaryListener);
    }
    if (myStateListener != null) {
      Activator.getDefault().getIDE().removeListener(myStateListener);
    }
    // Only a provider that was actually created is disposed.
    if (myLabelProvider != null) {
      myLabelProvider.dispose();
    }
    super.dispose();
  }

  /** @return the id of the view's help context */
  protected abstract String getContextHelpID();

  /** @return the label provider of the tree */
  protected abstract ILabelProvider createLabelProvider();

  /** Creates the control that shows the tree (and the details beside it). */
  protected abstract Control createTreeViewerControl(Composite parent);

  /** Creates what the view shows besides the tree pane, in the view's own parent. */
  protected abstract void createChildPartControl(Composite parent);

  /** Creates the tree's context menu and registers it with the site. */
  protected abstract void hookContextMenu();

  /** @return the view's selection provider, given to the site */
  protected abstract ISelectionProvider getSelectionProvider();

  /** Rebuilds the tree from the current server summary; may be called from any thread. */
  protected abstract void handleUpdate();
}
