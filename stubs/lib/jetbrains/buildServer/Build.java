/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.serverProxy.ProxyFactory;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.tests.TestInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build: queued (no start date), running or finished. Its log, failed tests and compilation errors are fetched
 * on demand from the server it came from.
 */
public class Build implements RunningBuild, Serializable {
	private static final long serialVersionUID = 1L;

	private final long myBuildId;
	private final String myBuildNumber;
	private final BuildType myBuildType;
	private final StatusDescriptor myStatusDescriptor;
	private final Date myStartDate;
	private final boolean myFinished;
	private final boolean myPersonal;
	private final String myAgentName;
	private final CanceledInfo myCanceledInfo;

	private transient RemoteBuildServerFacade myFacade;

	/**
	 * @param buildType the configuration of the build
	 * @param status the build status (for a running build: the status so far)
	 * @param statusText the text explaining the status
	 * @param startDate <code>null</code> while the build is queued
	 * @param agentName <code>null</code> while the build is queued
	 * @param canceledInfo <code>null</code> unless the build was stopped
	 */
	public Build(long buildId, String buildNumber, @NotNull BuildType buildType, Status status, @Nullable String statusText,
				 @Nullable Date startDate, boolean finished, boolean personal, @Nullable String agentName, @Nullable CanceledInfo canceledInfo) {
		myBuildId = buildId;
		myBuildNumber = buildNumber;
		myBuildType = buildType;
		myStatusDescriptor = new StatusDescriptor(status, statusText);
		myStartDate = startDate;
		myFinished = finished;
		myPersonal = personal;
		myAgentName = agentName;
		myCanceledInfo = canceledInfo;
	}

	public long getBuildId() {
		return myBuildId;
	}

	public String getBuildNumber() {
		return myBuildNumber;
	}

	@NotNull
	public BuildType getBuildType() {
		return myBuildType;
	}

	public String getBuildTypeId() {
		return myBuildType.getBuildTypeId();
	}

	public String getBuildTypeName() {
		return myBuildType.getName();
	}

	public String getProjectId() {
		return myBuildType.getProjectId();
	}

	public Status getBuildStatus() {
		return myStatusDescriptor.getStatus();
	}

	@NotNull
	public StatusDescriptor getStatusDescriptor() {
		return myStatusDescriptor;
	}

	@Nullable
	public Date getStartDate() {
		return myStartDate;
	}

	public boolean isFinished() {
		return myFinished;
	}

	public boolean isPersonal() {
		return myPersonal;
	}

	@Nullable
	public String getAgentName() {
		return myAgentName;
	}

	@Nullable
	public CanceledInfo getCanceledInfo() {
		return myCanceledInfo;
	}

	/**
	 * Binds the build to the server it is fetched from; builds read by a {@link ProxyFactory} are bound already.
	 */
	public void setServerFacade(@Nullable RemoteBuildServerFacade facade) {
		myFacade = facade;
	}

	@NotNull
	private RemoteBuildServerFacade getFacade() {
		final RemoteBuildServerFacade facade = myFacade;
		if (facade == null) {
			throw new IllegalStateException("Build #" + myBuildNumber + " (id " + myBuildId + ") is not bound to a server");
		}
		return facade;
	}

	/**
	 * @param from the index of the first line
	 * @param count the number of lines, a negative count for all the rest
	 * @return lines of the build log
	 */
	@NotNull
	public List<String> getLogMessages(int from, int count) {
		return getFacade().getBuildLog(myBuildId, from, count);
	}

	/**
	 * @return the failed tests of the build, from the given index on
	 */
	@NotNull
	public List<TestInfo> getTestMessages(int from, int count) {
		final List<TestInfo> result = new ArrayList<TestInfo>();
		for (TestData test : getFacade().getBuildFailedTests(myBuildId, from, count)) {
			result.add(test.getTestInfo());
		}
		return result;
	}

	/**
	 * @return the compilation errors the build reported
	 */
	@NotNull
	public List<String> getCompilationErrorMessages() {
		return getFacade().getCompilationErrors(myBuildId);
	}

	private Object readResolve() {
		if (myFacade == null) {
			myFacade = ProxyFactory.getCurrentFacade();
		}
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Build && ((Build) o).myBuildId == myBuildId;
	}

	@Override
	public int hashCode() {
		return (int) (myBuildId ^ (myBuildId >>> 32));
	}

	@Override
	public String toString() {
		return myBuildType.getFullName() + " #" + myBuildNumber;
	}
}
