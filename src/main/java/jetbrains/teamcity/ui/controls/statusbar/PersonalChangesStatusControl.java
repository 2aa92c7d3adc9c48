/*
 * Shows the user's personal build status as an image and tooltip on a status bar label, refreshed
 * from TeamCity notifications. Construction registers a notification listener with the dispatcher
 * and a state listener with the IDE, then pulls the current status once. Both listeners are
 * removed again in dispose. Each update goes through personalStateChanged, which stores the
 * status, sets the image and tooltip, and schedules a label redraw. Double-clicking the label
 * opens personal messages.
 */
package jetbrains.teamcity.ui.controls.statusbar;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.ui.Messages;
import jetbrains.teamcity.ui.PersonalBuildStatus;
import jetbrains.teamcity.ui.StatusUtil;
import jetbrains.teamcity.ui.actions.ViewPersonalMessagesAction;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersonalChangesStatusControl extends LabelBasedControl {
  private TeamCityIDEAdapter myNotificationListener;
  private StateChangedListener myStateChangedListener;
  private PersonalBuildStatus myPersonalStatus;

  public PersonalChangesStatusControl() {
    initListeners();
  }

  public PersonalChangesStatusControl(String id) {
    super(id);
    initListeners();
  }

  /**
   * Runs from both constructors. Registering before the first updateStatus call means a summary
   * that arrives in between still reaches this control.
   */
  private void initListeners() {
    myNotificationListener = new TeamCityIDEAdapter() {
      public boolean isActive() {
        return false;
      }

      public void updateStatus() {
        final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
        final PersonalBuildStatus status;
        // With no snapshot yet, an all-zero status is shown, so the previous state is not left on
        // the label.
        if (snapshot == null) {
          status = new PersonalBuildStatus(0, 0, 0, 0);
        } else {
          status = StatusUtil.computePersonalStatus(snapshot.getSummaryProvider().getSummary());
        }
        personalStateChanged(status);
      }

      @Override
      public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
        // Pushed summaries are converted directly, without rereading the snapshot.
        personalStateChanged(StatusUtil.computePersonalStatus(summaryProvider.getSummary()));
      }
    };
    Activator.getDefault().getNotificationDispatcher().addListener(myNotificationListener, NotificationDispatcher.Scope.ALL);

    myStateChangedListener = new StateChangedListener() {
      // Does nothing on state changes. It is registered here and removed again in dispose.
      public void stateChanged(@NotNull StateChangedEvent event) {
      }
    };
    Activator.getDefault().getIDE().addListener(myStateChangedListener);

    myNotificationListener.updateStatus();
  }

  public void dispose() {
    // Both listeners are unregistered before the base dispose, so no later update calls back into
    // the control.
    Activator.getDefault().getNotificationDispatcher().removeListener(myNotificationListener);
    Activator.getDefault().getIDE().removeListener(myStateChangedListener);
    super.dispose();
  }

  protected void init() {
    getLabel().addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        new ViewPersonalMessagesAction().run();
      }
    });
    getLabel().setMenu(StatusUtil.createDefaultContextMenu(getLabel()));
  }

  private void personalStateChanged(@Nullable final PersonalBuildStatus status) {
    myPersonalStatus = status;

    // A null status falls back to the default label image and a no-personal-builds tooltip.
    if (myPersonalStatus != null) {
      setImage(myPersonalStatus.getImage());
      setToolTip(StatusUtil.wrapWithTooltipHeader(myPersonalStatus.getTooltipText()));
    } else {
      setImage(getDefaultLabelImage());
      setToolTip(StatusUtil.wrapWithTooltipHeader(Messages.getString("PersonalChangesStatusControl.no_personal_builds_known_tooltip_text")));
    }

    scheduleLabelUpdate();
  }
}
