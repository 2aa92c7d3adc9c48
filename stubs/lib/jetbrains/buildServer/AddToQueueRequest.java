/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request to put a build of a configuration on the queue, for a personal change or for the latest sources.
 */
public class AddToQueueRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String myBuildTypeId;
	private final long myPersonalChangeId;
	private int myAgentId = -1;
	private boolean myPutBuildOnTheQueueTop;
	private boolean myRebuildDependencies;
	private HashMap<String, String> myBuildParameters = new HashMap<String, String>();

	/**
	 * @param personalChangeId the personal change to build, a negative id for a build of the latest sources
	 */
	public AddToQueueRequest(@NotNull String buildTypeId, long personalChangeId) {
		myBuildTypeId = buildTypeId;
		myPersonalChangeId = personalChangeId;
	}

	@NotNull
	public String getBuildTypeId() {
		return myBuildTypeId;
	}

	public long getPersonalChangeId() {
		return myPersonalChangeId;
	}

	public boolean isPersonal() {
		return myPersonalChangeId >= 0;
	}

	/**
	 * @return the agent to run on, -1 for any
	 */
	public int getAgentId() {
		return myAgentId;
	}

	public void setAgentId(int agentId) {
		myAgentId = agentId;
	}

	public boolean isPutBuildOnTheQueueTop() {
		return myPutBuildOnTheQueueTop;
	}

	public void setPutBuildOnTheQueueTop(boolean putBuildOnTheQueueTop) {
		myPutBuildOnTheQueueTop = putBuildOnTheQueueTop;
	}

	public boolean isRebuildDependencies() {
		return myRebuildDependencies;
	}

	public void setRebuildDependencies(boolean rebuildDependencies) {
		myRebuildDependencies = rebuildDependencies;
	}

	/**
	 * @return the parameters that override the configuration's own (a copy)
	 */
	@NotNull
	public Map<String, String> getBuildParameters() {
		return new HashMap<String, String>(myBuildParameters);
	}

	public void setBuildParameters(@Nullable Map<String, String> buildParameters) {
		myBuildParameters = buildParameters == null ? new HashMap<String, String>() : new HashMap<String, String>(buildParameters);
	}
}
