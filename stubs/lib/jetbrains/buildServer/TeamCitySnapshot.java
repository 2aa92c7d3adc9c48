/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.buildServer.delayedCommit.PersonalBuildsSnapshot;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.buildServer.serverMessages.NotificationEventDispatcher;
import jetbrains.buildServer.serverMessages.PersonalBuildEventDispatcher;
import jetbrains.buildServer.serverProxy.ProxyFactory;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.buildServer.serverProxy.SessionXmlRpcTarget;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.users.UserData;
import jetbrains.buildServer.xmlrpc.RemoteCallException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The IDE's session with a TeamCity server and what it knows of the server.
 * <p>
 * {@link #logon} opens the session ({@link TeamCityState#LOGGING_IN}, then {@link TeamCityState#LOGGED_IN});
 * {@link #scheduleUpdate()} then starts the update cycle on a queue of the {@link Ide}: every
 * {@link #getUpdateInterval()} milliseconds the snapshot fetches the summary (handed to
 * {@link Ide#updateSummary}), lets the {@link PersonalBuildsSnapshot} tell of remote runs whose builds have ended,
 * and hands the server's new events to the listeners of {@link #getNotificationDispatcher()}.
 * When the server refuses the credentials during the session, the session ends
 * ({@link TeamCityState#LOGGED_OUT_BY_SYSTEM}) and the IDE is asked for a new log-in.
 * <p>
 * A subclass for an IDE supplies the update interval and the plug-in build number.
 */
public abstract class TeamCitySnapshot {
	/** The task name of the summary updates on the IDE's queue. */
	public static final String UPDATE_TASK_NAME = "Update Summary";

	private static final Logger LOG = Logger.getLogger(TeamCitySnapshot.class.getName());

	private final Ide myIde;
	private final IdeSettings mySettings;
	private final List<StateChangedListener> myStateListeners = new CopyOnWriteArrayList<StateChangedListener>();
	private final NotificationEventDispatcher myNotificationDispatcher = new NotificationEventDispatcher();
	private final PersonalBuildEventDispatcher myPersonalBuildEventDispatcher = new PersonalBuildEventDispatcher();
	private final PersonalBuildsSnapshot myPersonalSnapshot = new PersonalBuildsSnapshot(this);
	private final TeamServerSummaryProvider mySummaryProvider = new TeamServerSummaryProvider();
	private final ProcessManager myProcessManager = new ProcessManager(this);
	private final AtomicLong myUpdateGeneration = new AtomicLong();

	private volatile TeamCityState myState = TeamCityState.getDefault();
	private volatile RemoteBuildServerFacade myFacade;
	private volatile UserData myUser;
	private volatile Throwable myProblem;
	private volatile String myLastMessageId;
	private volatile boolean myDisposed;
	private IdeAlarm myUpdateAlarm;

	protected TeamCitySnapshot(@NotNull Ide ide, @NotNull IdeSettings settings) {
		myIde = ide;
		mySettings = settings;
	}

	/**
	 * @return the time between two summary updates, in milliseconds
	 */
	protected abstract long getUpdateInterval();

	/**
	 * @return the build number of the IDE plug-in; the server refuses builds it does not support
	 */
	@NotNull
	protected abstract String getPluginBuildNumber();

	@NotNull
	public Ide getIde() {
		return myIde;
	}

	@NotNull
	public IdeSettings getSettings() {
		return mySettings;
	}

	/**
	 * Opens a session with the server; ends the current one first.
	 *
	 * @throws AuthenticationFailedException wrong user name or password
	 * @throws IncompatiblePluginError the server needs a newer plug-in (thrown without a cause)
	 * @throws RemoteCallException the server could not be reached or failed
	 */
	protected void logon(@NotNull String serverUrl, @NotNull String user, @NotNull String password)
			throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException {
		if (myDisposed) {
			throw new IllegalStateException("The TeamCity snapshot is disposed");
		}
		endSession(null);
		setState(TeamCityState.LOGGING_IN);
		boolean success = false;
		try {
			final SessionXmlRpcTarget session = new SessionXmlRpcTarget(serverUrl, user, password, myIde.getUserAgent(),
					mySettings.getProxySettings(), myIde.createApplicationFacade());
			final RemoteBuildServerFacade facade = new RemoteBuildServerFacade(session);
			final UserData userData = facade.logon(getPluginBuildNumber());
			synchronized (this) {
				myFacade = facade;
				myUser = userData;
				myLastMessageId = null;
				myProblem = null;
			}
			mySummaryProvider.setSummary(new TeamServerSummary());
			success = true;
			setState(TeamCityState.LOGGED_IN);
		} finally {
			if (!success) {
				setState(TeamCityState.LOGGED_OUT);
			}
		}
	}

	/**
	 * Ends the session at the user's request.
	 */
	public void logout() {
		endSession(TeamCityState.LOGGED_OUT);
	}

	/**
	 * Ends the session because the server refused it; tells the listeners of the notification dispatcher why.
	 */
	protected void logoutBySystem(@NotNull String reason) {
		if (myState != TeamCityState.LOGGED_IN) return;
		endSession(TeamCityState.LOGGED_OUT_BY_SYSTEM);
		myNotificationDispatcher.dispatchSystemMessage(reason);
	}

	private void endSession(@Nullable TeamCityState newState) {
		myUpdateGeneration.incrementAndGet();
		final IdeAlarm alarm;
		final boolean hadSession;
		synchronized (this) {
			alarm = myUpdateAlarm;
			hadSession = myUser != null;
			if (myFacade != null) {
				myFacade.logout();
			}
			myUser = null;
			myLastMessageId = null;
		}
		if (alarm != null) {
			alarm.cancelAllRequests();
		}
		if (hadSession) {
			mySummaryProvider.setSummary(new TeamServerSummary());
			myIde.updateSummary(mySummaryProvider);
		}
		if (newState != null) {
			setState(newState);
		}
	}

	@NotNull
	public TeamCityState getState() {
		return myState;
	}

	private void setState(@NotNull TeamCityState newState) {
		final TeamCityState oldState;
		synchronized (this) {
			oldState = myState;
			if (oldState == newState) return;
			myState = newState;
		}
		final StateChangedEvent event = new StateChangedEvent(this, oldState, newState);
		for (StateChangedListener listener : myStateListeners) {
			try {
				listener.stateChanged(event);
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, "TeamCity: a state listener failed", e);
			}
		}
		myIde.updateStatus();
	}

	public void addStateChangedListener(@NotNull StateChangedListener listener) {
		if (!myStateListeners.contains(listener)) {
			myStateListeners.add(listener);
		}
	}

	public void removeStateChangedListener(@Nullable StateChangedListener listener) {
		myStateListeners.remove(listener);
	}

	/**
	 * @return the facade of the current (or last) session, <code>null</code> before the first log-on
	 */
	@Nullable
	public RemoteBuildServerFacade getServerFacade() {
		return myFacade;
	}

	/**
	 * @return the logged-on user, <code>null</code> outside a session
	 */
	@Nullable
	public UserData getUser() {
		return myUser;
	}

	@NotNull
	public ProcessManager getProcessManager() {
		return myProcessManager;
	}

	@NotNull
	public TeamServerSummaryProvider getSummaryProvider() {
		return mySummaryProvider;
	}

	@NotNull
	public PersonalBuildsSnapshot getPersonalSnapshot() {
		return myPersonalSnapshot;
	}

	@NotNull
	public NotificationEventDispatcher getNotificationDispatcher() {
		return myNotificationDispatcher;
	}

	@NotNull
	public PersonalBuildEventDispatcher getPersonalBuildEventDispatcher() {
		return myPersonalBuildEventDispatcher;
	}

	/**
	 * @return the last problem of an action run by the {@link ProcessManager}, <code>null</code> when none since it was reset
	 */
	@Nullable
	public Throwable getProblem() {
		return myProblem;
	}

	public void setProblem(@Nullable Throwable problem) {
		final Throwable old = myProblem;
		myProblem = problem;
		if (old != problem && (old != null || problem != null)) {
			myIde.updateStatus();
		}
	}

	/**
	 * (Re)starts the update cycle: an update now, then one every {@link #getUpdateInterval()} milliseconds while
	 * the session lasts. Does nothing outside a session.
	 */
	public void scheduleUpdate() {
		if (myState != TeamCityState.LOGGED_IN || myDisposed) return;
		final long generation = myUpdateGeneration.incrementAndGet();
		final IdeAlarm alarm = getUpdateAlarm();
		alarm.cancelAllRequests();
		alarm.addRequest(new UpdateCommand(generation), 0, UPDATE_TASK_NAME);
	}

	@NotNull
	private synchronized IdeAlarm getUpdateAlarm() {
		if (myUpdateAlarm == null) {
			myUpdateAlarm = myIde.createAlarm();
		}
		return myUpdateAlarm;
	}

	/**
	 * Fetches the summary, hands it to the IDE and lets the personal builds snapshot look at it.
	 * Does nothing outside a session.
	 */
	void refreshSummary() throws IncompatiblePluginError, AuthenticationFailedException, RemoteCallException {
		final RemoteBuildServerFacade facade = myFacade;
		if (myState != TeamCityState.LOGGED_IN || facade == null) return;
		try {
			final Collection<String> paths = myIde.isFilterSummaryByCurrentProject() ? myIde.getSamplePaths() : Collections.<String>emptyList();
			final TeamServerSummary summary = facade.getSummary(myUser, paths, new ProxyFactory(facade));
			if (facade != myFacade || myState != TeamCityState.LOGGED_IN) return;
			mySummaryProvider.setSummary(summary);
			myIde.updateSummary(mySummaryProvider);
			myPersonalSnapshot.processSummary(summary);
		} catch (RuntimeException e) {
			handleSessionError(facade, e);
			throw e;
		}
	}

	/**
	 * Fetches the server's new events and hands them to the notification dispatcher. The first fetch of a
	 * session only learns where the events stand.
	 */
	void fetchMessages() throws IncompatiblePluginError, AuthenticationFailedException, RemoteCallException {
		final RemoteBuildServerFacade facade = myFacade;
		if (myState != TeamCityState.LOGGED_IN || facade == null) return;
		try {
			final String afterId = myLastMessageId;
			final List<NotificationMessage> messages = facade.getMessages(afterId == null ? "" : afterId);
			if (facade != myFacade || myState != TeamCityState.LOGGED_IN) return;
			long lastId = afterId == null ? 0 : Long.parseLong(afterId);
			for (NotificationMessage message : messages) {
				if (message.getId() <= lastId) continue;
				lastId = message.getId();
				if (afterId != null) {
					myNotificationDispatcher.dispatchMessage(message, myIde.isFilterSummaryByCurrentProject());
				}
			}
			myLastMessageId = String.valueOf(lastId);
		} catch (RuntimeException e) {
			handleSessionError(facade, e);
			throw e;
		}
	}

	private void handleSessionError(@NotNull RemoteBuildServerFacade facade, @NotNull RuntimeException e) {
		if (facade != myFacade) return;
		if (e instanceof AuthenticationFailedException) {
			final String message = "The server " + facade.getServerUrl() + " ended the session: " + e.getMessage();
			logoutBySystem(message);
			myIde.invokeManualLogin(message);
		} else if (e instanceof IncompatiblePluginError) {
			myIde.showIncompatibleVersionProblemMessage(facade, (IncompatiblePluginError) e);
		}
	}

	/**
	 * Ends the session and the update cycle for good.
	 */
	public void dispose() {
		if (myDisposed) return;
		endSession(TeamCityState.LOGGED_OUT);
		myDisposed = true;
		final IdeAlarm alarm;
		synchronized (this) {
			alarm = myUpdateAlarm;
			myUpdateAlarm = null;
		}
		if (alarm != null) {
			alarm.dispose();
		}
	}

	/**
	 * One step of the update cycle; it schedules the next one unless the cycle was restarted or the session ended.
	 */
	private final class UpdateCommand extends RefreshSummaryCommand {
		private final long myGeneration;

		UpdateCommand(long generation) {
			super(TeamCitySnapshot.this);
			myGeneration = generation;
		}

		private boolean isCurrent() {
			return myGeneration == myUpdateGeneration.get() && myState == TeamCityState.LOGGED_IN && !myDisposed && !myIde.isDisposed();
		}

		@Override
		public void execute() throws IncompatiblePluginError, AuthenticationFailedException, RemoteCallException {
			if (!isCurrent()) return;
			try {
				super.execute();
				fetchMessages();
			} finally {
				if (isCurrent()) {
					getUpdateAlarm().addRequest(new UpdateCommand(myGeneration), (int) Math.min(Integer.MAX_VALUE, Math.max(0, getUpdateInterval())), UPDATE_TASK_NAME);
				}
			}
		}
	}
}
