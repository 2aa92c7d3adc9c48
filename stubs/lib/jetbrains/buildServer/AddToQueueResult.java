/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The answer to a batch of {@link AddToQueueRequest}s: the configurations whose build could not be queued, and why.
 */
public class AddToQueueResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> myFailureReasons = new LinkedHashMap<String, String>();

	/**
	 * @param failureReasons by configuration id: why its build was not queued; empty or <code>null</code> when all were
	 */
	public AddToQueueResult(@Nullable Map<String, String> failureReasons) {
		if (failureReasons != null) {
			myFailureReasons.putAll(failureReasons);
		}
	}

	public boolean hasFailures() {
		return !myFailureReasons.isEmpty();
	}

	/**
	 * @return the failure reasons, keyed by configuration id (a copy)
	 */
	@NotNull
	public Map<String, String> getFailureReasons() {
		return new LinkedHashMap<String, String>(myFailureReasons);
	}

	/**
	 * @param buildTypes the configurations of the request, to name the failed ones by their full name
	 * @return one line per failed configuration: "name: reason"
	 */
	@NotNull
	public String formatReasons(@Nullable Collection<BuildType> buildTypes) {
		final StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> failure : myFailureReasons.entrySet()) {
			String name = failure.getKey();
			if (buildTypes != null) {
				for (BuildType type : buildTypes) {
					if (failure.getKey().equals(type.getBuildTypeId())) {
						name = type.getFullName();
						break;
					}
				}
			}
			if (result.length() > 0) result.append('\n');
			result.append(name).append(": ").append(failure.getValue());
		}
		return result.toString();
	}
}
