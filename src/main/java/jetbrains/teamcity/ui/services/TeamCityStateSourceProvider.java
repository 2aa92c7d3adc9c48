/*
 * Publishes three boolean workbench source variables: whether login is possible, whether the user
 * is logged in, and whether the user has active investigations. An IDE state listener keeps
 * myState current. A notification listener refreshes the variables on responsibility changes,
 * remote run results, and status or summary updates. Each refresh rebuilds the whole map and fires
 * it on the UI thread. Both listeners are registered in initialize and removed in dispose.
 */
package jetbrains.teamcity.ui.services;

import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.core.workflow.WorkItemFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.services.IServiceLocator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamCityStateSourceProvider extends AbstractSourceProvider {
    public static final String CAN_LOGIN = "jetbrains.teamcity.core.variable.canLogin";

    public static final String LOGGED_IN = "jetbrains.teamcity.core.variable.loggedIn";

    public static final String HAS_INVESTIGATIONS = "jetbrains.teamcity.core.variable.hasInvestigations";


    private StateChangedListener myStateChangedListener;
    private TeamCityIDEAdapter myNotificationListener;

    @Override
    public void initialize(final IServiceLocator serviceLocator) {
        super.initialize(serviceLocator);
        // Reports itself active unconditionally; among incoming messages only the two
        // responsibility-change event types trigger a refresh, and all others are ignored.
        myNotificationListener = new TeamCityIDEAdapter() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onMessageReceived(@NotNull final NotificationMessage event, final boolean silent) {
                if (EventType.RESPONSIBILITY_CHANGES.equals(event.getEventType()) ||
                        EventType.TEST_RESPONSIBILITY_CHANGES.equals(event.getEventType())) {
                    change();
                }
            }

            @Override
            public void processChangeSucceeded(@NotNull final RemoteRunSessionData data, @NotNull final UserChangeInfo userChangeInfo) {
                change();
            }

            @Override
            public void processChangeFailed(@NotNull final RemoteRunSessionData data, @NotNull final UserChangeInfo userChangeInfo) {
                change();
            }

            @Override
            public void updateStatus() {
                change();
            }

            @Override
            public void updateSummary(@NotNull final TeamServerSummaryProvider summary) {
                change();

            }
        };
        Activator.getDefault().getNotificationDispatcher().addListener(myNotificationListener, NotificationDispatcher.Scope.ALL);

        myStateChangedListener = new StateChangedListener() {
            public void stateChanged(@NotNull final StateChangedEvent event) {
                setState(event.getNewState());
            }
        };
        Activator.getDefault().getIDE().addListener(myStateChangedListener);

    }

    /**
     * Starts from TeamCityState.getDefault() so that getCurrentState has a value before any state
     * event arrives.
     */
    protected TeamCityState myState = TeamCityState.getDefault();

    public Map getCurrentState() {
        Map<String, Object> map = new HashMap<String, Object>();
        // CAN_LOGIN is true for every state except LOGGED_IN and LOGGING_IN; for example,
        // LOGGED_OUT_BY_SYSTEM gives CAN_LOGIN true and LOGGED_IN false, while LOGGING_IN makes
        // both false.
        map.put(CAN_LOGIN, myState != TeamCityState.LOGGED_IN && myState != TeamCityState.LOGGING_IN);
        map.put(LOGGED_IN, myState == TeamCityState.LOGGED_IN);
        map.put(HAS_INVESTIGATIONS, isHasInvestigations());
        return map;
    }

    /**
     * True only when logged in, a snapshot exists, and the work-item factory for the snapshot's
     * summary reports at least one active item for the snapshot's user.
     */
    private boolean isHasInvestigations() {
        if (myState != TeamCityState.LOGGED_IN) {
            return false;
        }
        if (Activator.getDefault().getSnapshot() == null) {
            return false;
        }
        TeamServerSummary summary = Activator.getDefault().getSnapshot().getSummaryProvider().getSummary();
        WorkItemFactory factory = WorkItemFactory.getFactory(summary);
        IWorkItem[] activeItems = factory.getActiveWorkitems(Activator.getDefault().getSnapshot().getUser());
        return activeItems.length != 0;
    }

    public String[] getProvidedSourceNames() {
        return new String[]{CAN_LOGIN, LOGGED_IN, HAS_INVESTIGATIONS};
    }

    /**
     * Removes the same listener instances that initialize added, so dispose is expected to follow
     * initialize.
     */
    public void dispose() {
        Activator.getDefault().getNotificationDispatcher().removeListener(myNotificationListener);
        Activator.getDefault().getIDE().removeListener(myStateChangedListener);
    }

    private void setState(@Nullable TeamCityState newState) {
        // A null state becomes LOGGED_OUT_BY_SYSTEM, which makes CAN_LOGIN true and the other two
        // variables false.
        myState = null == newState ? TeamCityState.LOGGED_OUT_BY_SYSTEM : newState;
        change();
    }

    private void change() {
        // Posting with asyncExec delivers the event on the UI thread whichever thread reported the
        // change, and the map is built when the runnable runs, so it reflects the latest state
        // rather than the state at posting time.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                fireSourceChanged(ISources.WORKBENCH, getCurrentState());
            }
        });
    }
}
