package jetbrains.teamcity.core.remote;

import java.util.Collections;
import java.util.Map;

import jetbrains.buildServer.BuildAgentData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the user customised the personal build of one configuration: the agent, top of the queue, rebuilding the
 * dependencies, and the configuration parameters, system properties and environment variables to override.
 */
public class RemoteRunCustomData {

	/**
	 * Null means any agent.
	 */
	private final BuildAgentData myAgent;
	private final boolean isHighestPriority;
	private final boolean isRebuildDependencies;
	private final Map<String, String> myConfigParameters;
	private final Map<String, String> mySystemProperties;
	private final Map<String, String> myEnvVariables;

	public RemoteRunCustomData(@Nullable BuildAgentData agent, boolean highestPriority, boolean rebuildDependencies,
			@Nullable Map<String, String> configParameters, @Nullable Map<String, String> systemProperties,
			@Nullable Map<String, String> envVariables) {
		myAgent = agent;
		isHighestPriority = highestPriority;
		isRebuildDependencies = rebuildDependencies;
		// Null maps become an immutable empty map, so the getters never return null. A non-null
		// map is stored as given, so later changes by the caller show through.
		myConfigParameters = orEmpty(configParameters);
		mySystemProperties = orEmpty(systemProperties);
		myEnvVariables = orEmpty(envVariables);
	}

	/**
	 * This returns the shared immutable empty map, so callers must not add to what the getters
	 * return when nothing was given.
	 */
	private static Map<String, String> orEmpty(Map<String, String> map) {
		return map != null ? map : Collections.<String, String> emptyMap();
	}

	/** The agent to run on, null for any. */
	@Nullable
	public BuildAgentData getAgent() {
		return myAgent;
	}

	public boolean isHighestPriority() {
		return isHighestPriority;
	}

	public boolean isRebuildDependencies() {
		return isRebuildDependencies;
	}

	@NotNull
	public Map<String, String> getConfigParameters() {
		return myConfigParameters;
	}

	@NotNull
	public Map<String, String> getSystemProperties() {
		return mySystemProperties;
	}

	@NotNull
	public Map<String, String> getEnvVariables() {
		return myEnvVariables;
	}

	/** True when nothing is customised. */
	public boolean isEmpty() {
		// This is true only when there is no agent, both flags are off and all three maps are
		// empty. A single overridden parameter makes it false.
		return myAgent == null && !isHighestPriority && !isRebuildDependencies && myConfigParameters.isEmpty()
				&& mySystemProperties.isEmpty() && myEnvVariables.isEmpty();
	}
}
