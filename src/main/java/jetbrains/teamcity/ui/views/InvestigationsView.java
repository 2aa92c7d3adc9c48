/*
 * Shows, in a five-column table, the investigations the logged-in user has taken, as found in the
 * current server summary. createPartControl builds the table and registers two listeners, one for
 * summary updates and one for login state changes. Both listeners and the first fill go through
 * refresh, which reads the investigations on the calling thread and swaps the table input on the
 * UI thread. A double-click runs the OpenURLAction that each selected item adapts to, and the
 * generic context menu lets contributions act on the selection. dispose removes both listeners.
 */
package jetbrains.teamcity.ui.views;

import java.text.DateFormat;
import java.util.Date;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.users.User;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.workflow.EItemType;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.core.workflow.WorkItemFactory;
import jetbrains.teamcity.ui.actions.OpenURLAction;
import jetbrains.teamcity.ui.util.StructuredViewContextMenu;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jetbrains.annotations.NotNull;

/**
 * The investigations assigned to the user: failing build configurations and tests the user has taken
 * ({@link WorkItemFactory#getActiveWorkitems(User)}), brought up to date with each server summary. Its context menu
 * and toolbar carry the commands to take, give up or mark fixed an investigation and to open it in the browser; a
 * double-click opens it in the browser.
 */
public class InvestigationsView extends ViewPart {

  public static final String VIEW_ID = Constants.Views.INVESTIGATIONS;

  /**
   * Column indices handed to each ItemLabelProvider; COMMENT has no case of its own in getText and
   * falls to the default branch.
   */
  private static final int NAME = 0;
  private static final int PROJECT = 1;
  private static final int SINCE = 2;
  private static final int REPORTER = 3;
  private static final int COMMENT = 4;

  private TableViewer myViewer;
  private TeamCityIDEAdapter mySummaryListener;
  private StateChangedListener myStateListener;

  @Override
  public void createPartControl(final Composite parent) {
    // MULTI lets several rows be selected, so the open listener and contributed commands act on
    // all of them; FULL_SELECTION highlights whole rows.
    myViewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
    myViewer.getTable().setHeaderVisible(true);
    myViewer.getTable().setLinesVisible(true);
    createColumn("Investigation", 260, NAME); //$NON-NLS-1$
    createColumn("Project", 140, PROJECT); //$NON-NLS-1$
    createColumn("Since", 120, SINCE); //$NON-NLS-1$
    createColumn("Assigned by", 100, REPORTER); //$NON-NLS-1$
    createColumn("Comment", 260, COMMENT); //$NON-NLS-1$
    // The input is a plain IWorkItem array, so the shared ArrayContentProvider turns each element
    // into one row.
    myViewer.setContentProvider(ArrayContentProvider.getInstance());
    myViewer.addOpenListener(new IOpenListener() {
      public void open(final OpenEvent event) {
        // Each selected element that adapts to OpenURLAction has its action run, and the others
        // are skipped; double-clicking with three rows selected, two of which adapt, runs two
        // actions.
        for (Object selected : ((IStructuredSelection) event.getSelection()).toArray()) {
          final OpenURLAction action = Adapters.adapt(selected, OpenURLAction.class);
          if (action != null) {
            action.run();
          }
        }
      }
    });
    // Registers the table's context menu with the site and makes the table the site's selection
    // provider if none is set, so contributions see the selected work items.
    new StructuredViewContextMenu(myViewer, getSite());

    mySummaryListener = new TeamCityIDEAdapter() {
      @Override
      public boolean isActive() {
        // Reports itself active at all times, whereas the tree views report active only while
        // their tree is visible.
        return true;
      }

      @Override
      public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
        refresh();
      }
    };
    Activator.getDefault().getNotificationDispatcher().addListener(mySummaryListener, NotificationDispatcher.Scope.ALL);
    myStateListener = new StateChangedListener() {
      public void stateChanged(@NotNull final StateChangedEvent event) {
        // The event's state is not used: refresh reads the snapshot again, because a login or
        // logout changes what getInvestigations returns.
        refresh();
      }
    };
    Activator.getDefault().getIDE().addListener(myStateListener);
    // Fills the table once for the state at creation, before any event arrives.
    refresh();
  }

  /**
   * The order of the calls to this method fixes the order of the columns on screen; each column
   * gets its own provider bound to the index.
   */
  private void createColumn(final String title, final int width, final int column) {
    final TableViewerColumn viewerColumn = new TableViewerColumn(myViewer, SWT.LEFT);
    viewerColumn.getColumn().setText(title);
    viewerColumn.getColumn().setWidth(width);
    viewerColumn.setLabelProvider(new ItemLabelProvider(column));
  }

  /**
   * @return the investigations the user has taken, none when not logged in
   */
  @NotNull
  private static IWorkItem[] getInvestigations() {
    final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
    // Each of these gaps gives an empty array rather than null, to keep the NotNull contract; for
    // example, a snapshot in LOGGING_IN state gives zero rows.
    if (snapshot == null || snapshot.getState() != TeamCityState.LOGGED_IN || snapshot.getUser() == null) {
      return new IWorkItem[0];
    }
    // Builds a work item factory over the latest summary and asks it for the user's active items.
    return WorkItemFactory.getFactory(snapshot.getSummaryProvider().getSummary()).getActiveWorkitems(snapshot.getUser());
  }

  /**
   * Shows the user's current investigations, keeping the selected ones selected; may be called from any thread.
   */
  private void refresh() {
    // Both values are computed before posting, so the queued runnable uses the state as it was at
    // the time of this call.
    final IWorkItem[] items = getInvestigations();
    // Kept apart from the array because an empty array can mean either logged out or no
    // investigations; this flag tells the two messages below apart.
    final boolean loggedIn = Activator.getDefault().getSnapshot() != null
                             && Activator.getDefault().getSnapshot().getState() == TeamCityState.LOGGED_IN;
    // Widgets may only be changed on the display thread; asyncExec queues the work without
    // blocking the caller.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run() {
        // The view may have been closed before the queued runnable runs.
        if (myViewer == null || myViewer.getControl().isDisposed()) {
          return;
        }
        // The selection is captured before the input is replaced and set back afterwards, so rows
        // whose elements are still in the new input stay selected.
        final ISelection selection = myViewer.getSelection();
        myViewer.setInput(items);
        myViewer.setSelection(selection);
        if (!loggedIn) {
          setContentDescription("You are not logged in to TeamCity."); //$NON-NLS-1$
        } else if (items.length == 0) {
          setContentDescription("No investigations are assigned to you."); //$NON-NLS-1$
        } else {
          // For example, three items give "3 investigation(s) assigned to you".
          setContentDescription(String.format("%d investigation(s) assigned to you", items.length)); //$NON-NLS-1$
        }
      }
    });
  }

  @Override
  public void setFocus() {
    myViewer.getControl().setFocus();
  }

  @Override
  public void dispose() {
    // The null checks cover a part that is disposed before its control was ever created.
    if (mySummaryListener != null) {
      Activator.getDefault().getNotificationDispatcher().removeListener(mySummaryListener);
    }
    if (myStateListener != null) {
      Activator.getDefault().getIDE().removeListener(myStateListener);
    }
    super.dispose();
  }

  /**
   * There is one instance per column, and the index chosen at construction decides which field of
   * a work item it shows.
   */
  private static class ItemLabelProvider extends ColumnLabelProvider {
    private final int myColumn;

    ItemLabelProvider(final int column) {
      myColumn = column;
    }

    @Override
    public String getText(final Object element) {
      // Elements that are not work items fall back to the default text of ColumnLabelProvider.
      if (!(element instanceof IWorkItem)) {
        return super.getText(element);
      }
      final IWorkItem item = (IWorkItem) element;
      switch (myColumn) {
        case NAME:
          return item.getName();
        case PROJECT:
          return item.getProject().getName();
        case SINCE:
          final Date since = item.getCreationDate();
          // A missing creation date leaves the cell blank; otherwise the date and time are shown
          // in the default locale's short style.
          return since != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(since) : ""; //$NON-NLS-1$
        case REPORTER:
          final User reporter = item.getAssigner();
          // An item with no assigner shows an empty cell.
          return reporter != null ? reporter.getDescriptiveName() : ""; //$NON-NLS-1$
        default:
          // Reached for COMMENT (index 4); shows the description, or a blank cell when it is null.
          return item.getDescription() != null ? item.getDescription() : ""; //$NON-NLS-1$
      }
    }

    @Override
    public Image getImage(final Object element) {
      // Only the name column carries an image; other columns and elements that are not work items
      // get none.
      if (myColumn != NAME || !(element instanceof IWorkItem)) {
        return null;
      }
      // Test investigations get the test-error image, and every other type gets the build
      // responsibility image.
      return SharedImages.getImageByPath(((IWorkItem) element).getType() == EItemType.TEST
                                         ? SharedImages.TEST_ERR_IMG : SharedImages.BUILD_RESPONSIBILITY_MINE);
    }
  }
}
