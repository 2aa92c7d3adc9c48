/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.AddToQueueRequest;
import jetbrains.buildServer.AddToQueueResult;
import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildAgentData;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.RunningBuild;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.messages.XStreamHolder;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.responsibility.ResponsibilityId;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.users.UserData;
import jetbrains.buildServer.users.UserSet;
import jetbrains.buildServer.vcs.VcsChangeInfo;
import jetbrains.buildServer.vcs.VcsModification;
import jetbrains.buildServer.xmlrpc.RemoteCallException;
import jetbrains.buildServer.xstream.XStreamWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The remote calls of the IDE to one server, in the session of one user. Every call is one XML-RPC method of
 * PROTOCOL.md; objects travel as XStream XML, longs as strings. The calls other than {@link #logon} need an
 * authenticated session; they throw {@link AuthenticationFailedException} after a log-out, and
 * {@link RemoteCallException} when the server fails or cannot be reached.
 */
public class RemoteBuildServerFacade {
	private final SessionXmlRpcTarget mySession;
	private final ProxyFactory myProxyFactory = new ProxyFactory(this);
	private final XStreamHolder myXStreamHolder = new XStreamHolder();
	private volatile UserData myUser;

	public RemoteBuildServerFacade(@NotNull SessionXmlRpcTarget session) {
		mySession = session;
	}

	@NotNull
	public SessionXmlRpcTarget getSession() {
		return mySession;
	}

	@NotNull
	public String getServerUrl() {
		return mySession.getServerUrl();
	}

	/**
	 * Logs on with the session's credentials and opens the session.
	 *
	 * @param pluginBuild the build number of the IDE plug-in, for the server to check
	 * @return the user
	 * @throws AuthenticationFailedException wrong user name or password
	 * @throws IncompatiblePluginError the server needs a newer plug-in
	 */
	@NotNull
	public UserData logon(@NotNull String pluginBuild) throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException {
		final Object user = read(mySession.call("logon", pluginBuild));
		if (!(user instanceof UserData)) {
			throw new RemoteCallException("The server " + getServerUrl() + " did not describe the user " + mySession.getUsername());
		}
		myUser = (UserData) user;
		mySession.setAuthenticated(true);
		return myUser;
	}

	/**
	 * Closes the session: later calls are refused until the next log-on.
	 */
	public void logout() {
		mySession.setAuthenticated(false);
		myUser = null;
		mySession.closeConnections();
	}

	/**
	 * @return the logged-on user, <code>null</code> outside a session
	 */
	@Nullable
	public UserData getUser() {
		return myUser;
	}

	private Object call(@NotNull String method, Object... params) {
		if (!mySession.isAuthenticated()) {
			throw new AuthenticationFailedException("Not logged in to " + getServerUrl());
		}
		return mySession.call(method, params);
	}

	private Object read(Object result) {
		return read(result, myProxyFactory);
	}

	private static Object read(Object result, @NotNull ProxyFactory factory) {
		if (result == null) return null;
		if (!(result instanceof String)) {
			throw new RemoteCallException("Unexpected answer: " + result.getClass().getName());
		}
		return factory.read((String) result);
	}

	@SuppressWarnings("unchecked")
	@NotNull
	private <T> List<T> readList(Object result) {
		final Object list = read(result);
		return list == null ? new ArrayList<T>() : new ArrayList<T>((Collection<T>) list);
	}

	@NotNull
	private String toXml(Object object) {
		return XStreamWrapper.serializeObject(object, myXStreamHolder);
	}

	/**
	 * @param user the user the summary is for: the logged-on user
	 * @param samplePaths version-control locations of local resources; when given, the summary names the
	 *                    configurations that build them and shows only those (see {@link TeamServerSummary})
	 * @param proxyFactory reads the answer (binds the builds in it)
	 */
	@NotNull
	public TeamServerSummary getSummary(@Nullable UserData user, @Nullable Collection<String> samplePaths, @Nullable ProxyFactory proxyFactory) {
		final UserData loggedOn = myUser;
		if (user != null && loggedOn != null && user.getId() != loggedOn.getId()) {
			throw new IllegalArgumentException("The summary of " + user.getUsername() + " is not available to " + loggedOn.getUsername());
		}
		final ArrayList<String> paths = samplePaths == null ? new ArrayList<String>() : new ArrayList<String>(samplePaths);
		final Object summary = read(call("getSummary", toXml(paths)), proxyFactory != null ? proxyFactory : myProxyFactory);
		return summary instanceof TeamServerSummary ? (TeamServerSummary) summary : new TeamServerSummary();
	}

	/**
	 * @param paths version-control locations of local resources
	 * @return the ids of the configurations that build them
	 */
	@NotNull
	public Collection<String> getSuitableConfigurationIds(@NotNull Collection<String> paths) {
		return readList(call("getSuitableConfigurationIds", toXml(new ArrayList<String>(paths))));
	}

	@NotNull
	public AddToQueueResult addToQueue(@NotNull List<AddToQueueRequest> requests, @NotNull String triggeredBy) {
		final Object result = read(call("addToQueue", toXml(new ArrayList<AddToQueueRequest>(requests)), triggeredBy));
		if (!(result instanceof AddToQueueResult)) {
			throw new RemoteCallException("The server " + getServerUrl() + " did not answer the queue request");
		}
		return (AddToQueueResult) result;
	}

	/**
	 * Stops a build; the server records the logged-on user as the one who stopped it.
	 *
	 * @param user the user in whose name the build is stopped: the logged-on user
	 */
	public void stopBuild(@NotNull RunningBuild build, @Nullable User user, @Nullable String comment) {
		final UserData loggedOn = myUser;
		if (user != null && loggedOn != null && user.getId() != loggedOn.getId()) {
			throw new IllegalArgumentException("Only the logged-on user " + loggedOn.getUsername() + " can stop builds");
		}
		call("stopBuild", String.valueOf(build.getBuildId()), comment == null ? "" : comment);
	}

	/**
	 * @return the build, <code>null</code> when the server does not know it
	 */
	@Nullable
	public Build findBuildInstanceById(long buildId) {
		final Object build = read(call("findBuildInstanceById", String.valueOf(buildId)));
		return build instanceof Build ? (Build) build : null;
	}

	/**
	 * @param count the number of lines, a negative count for all from <code>from</code> on
	 */
	@NotNull
	public List<String> getBuildLog(long buildId, int from, int count) {
		return readList(call("getBuildLog", String.valueOf(buildId), from, count));
	}

	@NotNull
	public List<String> getCompilationErrors(long buildId) {
		return readList(call("getCompilationErrors", String.valueOf(buildId)));
	}

	/**
	 * @param count the number of tests, a negative count for all from <code>from</code> on
	 */
	@NotNull
	public List<TestData> getBuildFailedTests(long buildId, int from, int count) {
		return readList(call("getBuildFailedTests", String.valueOf(buildId), from, count));
	}

	/**
	 * @return the agents that can run builds of the configuration
	 */
	@NotNull
	public List<BuildAgentData> getCanRunAndCompatibleAgents(@NotNull BuildType buildType) {
		return readList(call("getCanRunAndCompatibleAgents", buildType.getBuildTypeId()));
	}

	/**
	 * @return the changed files of a change (bound to this facade when they are {@link jetbrains.buildServer.vcs.VcsFileModification}s)
	 */
	@NotNull
	public List<VcsChangeInfo> getModificationFiles(@NotNull String modificationId, boolean personal) {
		return readList(call("getModificationFiles", modificationId, personal));
	}

	@NotNull
	public byte[] getContentBefore(@NotNull VcsModification modification, @NotNull VcsChangeInfo file) {
		return getFileContent(modification.getId(), modification.isPersonal(), file.getFileName(), false);
	}

	@NotNull
	public byte[] getContentAfter(@NotNull VcsModification modification, @NotNull VcsChangeInfo file) {
		return getFileContent(modification.getId(), modification.isPersonal(), file.getFileName(), true);
	}

	/**
	 * @param fileName the full name of the file ({@link VcsChangeInfo#getFileName()})
	 * @param after the content after the change, otherwise the content before it
	 */
	@NotNull
	public byte[] getFileContent(long modificationId, boolean personal, @NotNull String fileName, boolean after) {
		final Object content = call(after ? "getContentAfter" : "getContentBefore", String.valueOf(modificationId), personal, fileName);
		if (content == null || "".equals(content)) return new byte[0];
		if (!(content instanceof byte[])) {
			throw new RemoteCallException("Unexpected content of " + fileName + ": " + content.getClass().getName());
		}
		return (byte[]) content;
	}

	@SuppressWarnings("unchecked")
	@NotNull
	public UserSet<User> getProjectCommitters(@NotNull String projectId) {
		final Object users = read(call("getProjectCommitters", projectId));
		return users instanceof UserSet ? (UserSet<User>) users : new UserSet<User>();
	}

	@SuppressWarnings("unchecked")
	@NotNull
	public UserSet<User> getUsers() {
		final Object users = read(call("getUsers"));
		return users instanceof UserSet ? (UserSet<User>) users : new UserSet<User>();
	}

	/**
	 * Takes, gives, fixes or gives up investigations.
	 *
	 * @param assignee the investigator, <code>null</code> for nobody
	 * @param reporter who made the change, <code>null</code> for the logged-on user
	 */
	public void updateResponsibility(@NotNull List<ResponsibilityId> ids, @NotNull ResponsibilityEntry.State state, @Nullable User assignee,
									 @Nullable User reporter, @Nullable String comment, @Nullable ResponsibilityEntry.RemoveMethod removeMethod) {
		final User reporterUser = reporter != null ? reporter : myUser;
		call("updateResponsibility", toXml(new ArrayList<ResponsibilityId>(ids)), state.name(),
				assignee == null ? "" : String.valueOf(assignee.getId()),
				reporterUser == null ? "" : String.valueOf(reporterUser.getId()),
				comment == null ? "" : comment,
				removeMethod == null ? "" : removeMethod.name());
	}

	/**
	 * Reports the outcome of the IDE's commit of a personal change: {@link Status#NORMAL} committed,
	 * {@link Status#WARNING} not committed, {@link Status#FAILURE} the commit failed.
	 */
	public void setPersonalChangeStatus(long changeId, @NotNull Status status) {
		call("setPersonalChangeStatus", String.valueOf(changeId), status.name());
	}

	/**
	 * @param afterId the id of the last event seen; "" when none was seen yet (the server then answers with its
	 *                newest event for the user at most, so that the caller learns where to go on from)
	 * @return the events for the user after that one, oldest first
	 */
	@NotNull
	public List<NotificationMessage> getMessages(@NotNull String afterId) {
		return readList(call("getMessages", afterId));
	}
}
