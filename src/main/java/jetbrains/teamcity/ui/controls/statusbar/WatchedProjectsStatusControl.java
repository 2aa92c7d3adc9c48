/*
 * Shows the combined status of watched build configurations on a status bar label, as a pass, fail
 * or unknown icon plus a summary tooltip. Two listeners feed it: the notification listener handles
 * status refreshes and pushed summaries, and the IDE state listener rereads the current snapshot
 * on each state change. Every path ends in summaryChanged, which rebuilds the tooltip and image
 * from the summary, or from null when there is no snapshot, and then schedules a label redraw.
 * Listeners are registered at construction, queried once at once, and removed in dispose.
 * Double-clicking the label opens watched messages.
 */
package jetbrains.teamcity.ui.controls.statusbar;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.messages.Status;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.ui.StatusUtil;
import jetbrains.teamcity.ui.WatchedSummary;
import jetbrains.teamcity.ui.actions.ViewWatchedMessagesAction;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * statusbar control to display status of the watched builds configurations
 */
public class WatchedProjectsStatusControl extends LabelBasedControl {
  private TeamCityIDEAdapter myNotificationListener;
  private StateChangedListener myStateChangedListener;
  /**
   * Last status taken from the summary. It is null while no summary is loaded.
   */
  private Status myWatchedStatus;

  public WatchedProjectsStatusControl() {
    initListeners();
  }

  public WatchedProjectsStatusControl(String id) {
    super(id);
    initListeners();
  }

  public void dispose() {
    Activator.getDefault().getNotificationDispatcher().removeListener(myNotificationListener);
    Activator.getDefault().getIDE().removeListener(myStateChangedListener);
    super.dispose();
  }

  private void initListeners() {
    myNotificationListener = new TeamCityIDEAdapter() {
      public boolean isActive() {
        return false;
      }

      public void updateStatus() {
        final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
        // Passing null when there is no snapshot shows the loading tooltip and the unknown icon.
        summaryChanged(snapshot != null ? snapshot.getSummaryProvider().getSummary() : null);
      }

      @Override
      public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
        summaryChanged(summaryProvider.getSummary());
      }
    };
    Activator.getDefault().getNotificationDispatcher().addListener(myNotificationListener, NotificationDispatcher.Scope.ALL);

    myStateChangedListener = new StateChangedListener() {
      // State changes here reread the snapshot and refresh the label, so the label follows IDE
      // state as well as notifications.
      public void stateChanged(@NotNull StateChangedEvent event) {
        final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
        summaryChanged(snapshot != null ? snapshot.getSummaryProvider().getSummary() : null);
      }
    };
    Activator.getDefault().getIDE().addListener(myStateChangedListener);

    // Pulls the current summary once, so the label is filled before any notification arrives.
    myNotificationListener.updateStatus();
  }


  protected void init() {
    getLabel().addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        new ViewWatchedMessagesAction().run();
      }
    });
    getLabel().setMenu(StatusUtil.createDefaultContextMenu(getLabel()));
  }

  private void summaryChanged(@Nullable final TeamServerSummary summary) {
    if (summary != null) {
      final WatchedSummary watchedSummary = StatusUtil.computeWatchedStatus(summary);
      // The tooltip text is the WatchedSummary's toString output, wrapped with the common header.
      setToolTip(StatusUtil.wrapWithTooltipHeader(watchedSummary.toString()));
    } else {
      setToolTip("Loading summary from server...");
    }

    // Error, failure and warning share the failed icon, normal gets the success icon, and null or
    // any other status gets the unknown icon. For example, a summary with status WARNING shows
    // Build_Configuration_failed.png.
    myWatchedStatus = summary != null ? summary.getStatus() : null;
    if ( myWatchedStatus == Status.ERROR) {
      setImage(SharedImages.getImageByPath("icons/tc/Build_Configuration_failed.png"));
    } else if ( myWatchedStatus == Status.FAILURE) {
      setImage(SharedImages.getImageByPath("icons/tc/Build_Configuration_failed.png"));
    } else if (myWatchedStatus == Status.WARNING) {
      setImage(SharedImages.getImageByPath("icons/tc/Build_Configuration_failed.png"));
    } else if (myWatchedStatus == Status.NORMAL) {
      setImage(SharedImages.getImageByPath("icons/tc/Build_Configuration_succeed.png"));
    } else {
      setImage(SharedImages.getImageByPath("icons/tc/unknown.png"));
    }

    scheduleLabelUpdate();
  }
}
