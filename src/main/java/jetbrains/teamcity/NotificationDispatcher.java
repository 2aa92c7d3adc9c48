/*
 * Routes server notifications to view listeners grouped by scope, and holds back build messages
 * for configurations not tied to open projects until those configurations become active. One
 * anonymous IDE listener, registered with the Activator's IDE, passes every callback on to all
 * scoped listeners; each call is wrapped in SafeRunnable so a failing listener does not stop the
 * rest. A login-state listener and a project open/close listener both start a background job that
 * recomputes the active configuration set and then delivers the pending messages that match it.
 * Pending messages are kept one per configuration name, loaded from the preference store by the
 * constructor and written back by dispose.
 */
package jetbrains.teamcity;

import com.thoughtworks.xstream.XStreamException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.StateChangedEvent;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.messages.XStreamHolder;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.buildServer.xstream.XStreamWrapper;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ITeamCityIDEListener;
import jetbrains.teamcity.core.ProjectStateDispatcher;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.SafeRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationDispatcher {

    /**
     * Scope only groups registrations: every dispatch loop walks all scopes, so a listener added
     * under two scopes is called twice per event.
     */
    public enum Scope {
        ALL,
        WORKSPACE,
        PREFERENCE
    }

    /**
     * Background job that finds the build configurations applicable to the open workspace
     * resources and stores them as the active set.
     */
    private final class ActiveConfigurationMappingJob extends Job {
        private ActiveConfigurationMappingJob() {
            super("Collecting Suitable Configurations for opened projects");
        }
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            try {
                // Any exception from the provider or the mapping becomes a WARNING status, and the
                // previous active set is left unchanged.
                Collection<String> activeTeamcityResources = Activator.getDefault().getProvider().getActiveTeamcityResources(monitor);
                //opened projects inside the plugin workspace
                Map<BuildProject, Collection<BuildType>> suitableConfigurations = Util.getApplicableConfigurations(activeTeamcityResources, monitor);
                // Flattens the per-project collections into one set, so a configuration shared by
                // several projects is kept once, as judged by equals.
                HashSet<BuildType> configs = new HashSet<BuildType>();
                for (Collection<BuildType> entry : suitableConfigurations.values()) {
                    configs.addAll(entry);
                }
                setActiveConfigurations(configs);
                Activator.getDefault().getIDE().setSamplePaths(activeTeamcityResources);
            } catch (Exception e) {
                return Util.createStatus(IStatus.WARNING, e);
            }
            return Status.OK_STATUS;
        }

        /**
         * (non-JavaDoc)
         * @see org.eclipse.core.runtime.jobs.Job#belongsTo
         **/
        @Override
        public boolean belongsTo(Object family) {
            // Matching every instance of this class as its family lets fireProjectMapping find and
            // cancel earlier runs through Job.getJobManager().find.
            return (family instanceof ActiveConfigurationMappingJob) || super.belongsTo(family);
        }
    }

    /**
     * myPendingMessages is initialised before this body runs, so loadPendingNotifications can fill
     * it; the listeners are registered last, once every field they touch is assigned.
     */
    public NotificationDispatcher() {
        myListeners = new EnumMap<Scope, Collection<ITeamCityIDEListener>>(Scope.class);
        // Every scope gets its own CopyOnWriteArrayList, so adding or removing listeners during a
        // dispatch loop does not throw and each loop sees a snapshot.
        for (Scope scope : Scope.values())
            myListeners.put(scope, new CopyOnWriteArrayList<ITeamCityIDEListener>());

        //warm-up cache
        loadPendingNotifications();

        myTeamCityIDEListener = new ITeamCityIDEListener() {

            // True as soon as any listener in any scope is active; false when none are registered.
            @Override
            public boolean isActive() {
                for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
                    for (ITeamCityIDEListener listener : listeners) {
                        if (listener.isActive())
                            return true;
                    }
                }
                return false;
            }

            @Override
            public void updateStatus() {
                for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
                    for (final ITeamCityIDEListener listener : listeners) {
                        SafeRunnable.run(new SafeRunnable() {
                            @Override
                            public void run() throws Exception {
                                listener.updateStatus();
                            }
                        });
                    }
                }
            }

            @Override
            public void updateSummary(@NotNull final TeamServerSummaryProvider summaryProvider) {
                for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
                    for (final ITeamCityIDEListener listener : listeners) {
                        SafeRunnable.run(new SafeRunnable() {
                            @Override
                            public void run() throws Exception {
                                listener.updateSummary(summaryProvider);
                            }
                        });
                    }
                }
            }

            // Messages are delivered at once if they are important and unfiltered, or if they
            // belong to an active configuration. Otherwise the message is stored, replacing any
            // earlier one with the same configuration name, and the stored messages for active
            // configurations are delivered instead. Example: a message for A arrives while only B
            // is active and B has a stored message; A is stored, and B's message is delivered and
            // removed.
            @Override
            public void onMessageReceived(@NotNull NotificationMessage message, boolean someFilterIsApplied) {
                Collection<NotificationMessage> out = new ArrayList<NotificationMessage>();

                if (message.isImportant() && !someFilterIsApplied) {
                    out.add(message);
                } else if (isActual(message)) {
                    out.add(message);
                } else {
                    push(message);
                    Collection<NotificationMessage> pending = pop(getActiveConfigurations());
                    //Append messages from other projects if thy are suitable
                    out.addAll(pending);
                }
                //Intended for immediate fire all listeners
                dispatch(out);
            }

            @Override
            public void onSystemMessage(final String messageText) {
                for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
                    for (final ITeamCityIDEListener listener : listeners) {
                        SafeRunnable.run(new SafeRunnable() {
                            @Override
                            public void run() throws Exception {
                                listener.onSystemMessage(messageText);
                            }
                        });
                    }
                }
            }

            @Override
            public void processChangeSucceeded(@NotNull final RemoteRunSessionData session, @NotNull final UserChangeInfo changeInfo) {
                for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
                    for (final ITeamCityIDEListener listener : listeners) {
                        SafeRunnable.run(new SafeRunnable() {
                            @Override
                            public void run() throws Exception {
                                listener.processChangeSucceeded(session, changeInfo);
                            }
                        });
                    }
                }
            }

            @Override
            public void processChangeFailed(@NotNull final RemoteRunSessionData session, @NotNull final UserChangeInfo changeInfo) {
                for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
                    for (final ITeamCityIDEListener listener : listeners) {
                        SafeRunnable.run(new SafeRunnable() {
                            @Override
                            public void run() throws Exception {
                                listener.processChangeFailed(session, changeInfo);
                            }
                        });
                    }
                }
            }
        };

        //Dispatch notification messages from pending queue if stat has been changed to LOGGED_IN
        myTeamCityStateChangedListener = new StateChangedListener() {
            @Override
            public void stateChanged(@NotNull StateChangedEvent event) {
                // Only a new state of LOGGED_IN triggers remapping; this listener ignores every
                // other state.
                if (TeamCityState.LOGGED_IN == event.getNewState()) {
                    fireProjectMapping();
                }
            }
        };

        //Run project mapping in case a project has been opened or closed
        myProjectStateChangedListener = new ProjectStateDispatcher.IProjectStateChangedListener() {
            @Override
            public void projectOpened(IProject... project) {
                // The projects passed in are ignored; every open or close triggers a full remap.
                fireProjectMapping();
            }

            @Override
            public void projectClosed(IProject... project) {
                fireProjectMapping();
            }
        };

        ProjectStateDispatcher.getInstance().addListener(myProjectStateChangedListener);
        Activator.getDefault().getIDE().addListener(myTeamCityIDEListener);
        Activator.getDefault().getIDE().addListener(myTeamCityStateChangedListener);
    }

    /**
     * If parsing throws an XStreamException, fromXMLString returns null and the cache starts
     * empty.
     */
    private void loadPendingNotifications() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String messages = store.getString("jetbrains.teamcity.notification.pending.messages");
        if (null != messages) {
            Map<String, NotificationMessage> pending = fromXMLString(messages);
            if (null != pending)
                myPendingMessages.putAll(pending);
        }
    }

    private void savePendingNotifications() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // toXMLString returns an empty string on any serialization exception, and that string is
        // what gets stored.
        String messages = toXMLString(myPendingMessages);
        store.setValue("jetbrains.teamcity.notification.pending.messages", messages);
    }

    public void dispose() {
        // Saving comes before unregistering; after this, none of the three listeners receives
        // callbacks.
        savePendingNotifications();
        ProjectStateDispatcher.getInstance().removeListener(myProjectStateChangedListener);
        Activator.getDefault().getIDE().removeListener(myTeamCityStateChangedListener);
        Activator.getDefault().getIDE().removeListener(myTeamCityIDEListener);
    }

    public void addListener(@NotNull ITeamCityIDEListener listener, @NotNull Scope scope) {
        // The map holds a list for every Scope, so get never returns null here; adding the same
        // listener twice stores it twice.
        myListeners.get(scope).add(listener);
    }

    public void removeListener(@Nullable ITeamCityIDEListener listener) {
        if (null == listener) return;
        for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
            // Removes one occurrence from each scope's list; a null listener is ignored above.
            listeners.remove(listener);
        }
    }

    /**
     * When logged in, cancels earlier mapping jobs, schedules a new one and, once it finishes,
     * delivers stored messages for the new active set; otherwise it clears the active set.
     */
    private void fireProjectMapping() {
        TeamCityState currentState = Activator.getDefault().getSnapshot().getState();
        if (TeamCityState.LOGGED_IN == currentState) {
            Job mappingJob = new ActiveConfigurationMappingJob();
            //cancel previous job
            Util.cancelJobs(Job.getJobManager().find(mappingJob));
            mappingJob.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    // done runs whatever the job's result, so after a failed job the stored
                    // messages for the unchanged active set are still delivered.
                    Collection<NotificationMessage> pending= pop(getActiveConfigurations());
                    //Intended for immediate fire all listeners
                    dispatch(pending);
                }
            });
            mappingJob.schedule();
        } else {
            //unless logged in, we always discard cached active configs
            setActiveConfigurations(Collections.<BuildType>emptyList());

            Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("%s: %s. discard Active configurations",
                    NotificationDispatcher.class.getSimpleName(), currentState));
        }

    }

    private void setActiveConfigurations(@Nullable Collection<BuildType> values) {
        // A null argument becomes an empty list, but the log line prints the raw argument.
        myActiveConfigurations = (null != values) ? values : Collections.<BuildType>emptyList();
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("%s: Active configurations set to '%s' ",
                NotificationDispatcher.class.getSimpleName(), values));
    }

    @NotNull
    private Collection<BuildType> getActiveConfigurations() {
        // Returns a copy, so callers iterate a fixed list even if setActiveConfigurations replaces
        // the field meanwhile.
        return new ArrayList<BuildType>(myActiveConfigurations);
    }


    /**
     * Each listener gets all messages in order inside one SafeRunnable; if it throws on one
     * message, its remaining messages are skipped, but other listeners still receive theirs.
     */
    private void dispatch(@NotNull final Collection<NotificationMessage> pendingMessages) {
        if (pendingMessages.isEmpty()) return;

        for (Collection<ITeamCityIDEListener> listeners : myListeners.values()) {
            for (final ITeamCityIDEListener listener : listeners) {
                SafeRunnable.run(new SafeRunnable() {
                    @Override
                    public void run() throws Exception {
                        for (final NotificationMessage pendingMessage : pendingMessages) {
                            //Don't apply any filter for stored messages
                            listener.onMessageReceived(pendingMessage, false);
                        }
                    }
                });
            }
        }
    }

    @NotNull
    private Collection<NotificationMessage> pop(@NotNull Collection<BuildType> activeConfigurations) {
        ArrayList<NotificationMessage> out = new ArrayList<NotificationMessage>();
        for (BuildType cfg : activeConfigurations) {
            String cfgStoreKey = cfg.getName();
            NotificationMessage lastPendingMessage = myPendingMessages.get(cfgStoreKey);
            if (null != lastPendingMessage) {
                out.add(lastPendingMessage);
                //fire once per configuration
                myPendingMessages.remove(cfgStoreKey);
            }
        }
        Debug.getInstance().log("jetbrains.teamcity.core/debug/teamcity", String.format("Loaded pending notifications: %s", out));
        return out;
    }

    private void push(@NotNull NotificationMessage message) {
        //store for later processing
        String cfgName = Util.getEventConfigurationName(message);
        // Keyed by configuration name, so only the newest message per name is kept.
        myPendingMessages.put(cfgName, message);
    }

    private boolean isActual(@NotNull NotificationMessage message) {
        // Compares configuration names, not objects, with the name derived from the message.
        for (BuildType cfg : getActiveConfigurations()) {
            if (cfg.getName().equals(Util.getEventConfigurationName(message)))
                return true;
        }
        return false;
    }


    //pending messages by configuration name, persisted between sessions
    private final HashMap<String, NotificationMessage> myPendingMessages = new HashMap<String, NotificationMessage>();

    //configurations applicable to projects opened within Eclipse
    @NotNull
    private Collection<BuildType> myActiveConfigurations = Collections.<BuildType>emptyList();


    @NotNull
    private static String toXMLString(@NotNull Map<String, NotificationMessage> map) {
        try {
            return XStreamWrapper.serializeObject(map, new XStreamHolder());
        } catch (Exception e) {
            //ignore
            return "";
        }
    }

    @Nullable
    private static Map<String, NotificationMessage> fromXMLString(@NotNull String xml) {
        try {
            Object parsedObj = XStreamWrapper.deserializeObject(NotificationDispatcher.class.getClassLoader(), xml, new XStreamHolder());
            //noinspection unchecked
            return (Map<String, NotificationMessage>) parsedObj;
        } catch (XStreamException e) {
            //ignore
        }
        return null;
    }


    //map of Listeners for plugin IDE Views
    private final Map<Scope, Collection<ITeamCityIDEListener>> myListeners;

    /**
     * These three listener instances are kept in fields so dispose can unregister the same objects
     * it registered.
     */
    private final ITeamCityIDEListener myTeamCityIDEListener;

    private final StateChangedListener myTeamCityStateChangedListener;

    private final ProjectStateDispatcher.IProjectStateChangedListener myProjectStateChangedListener;
}
