/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverSide;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.users.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the "triggered by" description of queued builds: <code>userId=&lt;id&gt;;name=value;...</code>
 * (names and values with <code>;</code>, <code>=</code> and <code>\\</code> escaped by a backslash).
 */
public class TriggeredByBuilder {
	private final LinkedHashMap<String, String> myParameters = new LinkedHashMap<String, String>();

	public TriggeredByBuilder(@Nullable User user) {
		if (user != null) {
			myParameters.put("userId", String.valueOf(user.getId()));
		}
	}

	public TriggeredByBuilder addParameter(@NotNull String name, @Nullable String value) {
		myParameters.put(name, value == null ? "" : value);
		return this;
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace(";", "\\;").replace("=", "\\=");
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> parameter : myParameters.entrySet()) {
			if (result.length() > 0) result.append(';');
			result.append(escape(parameter.getKey())).append('=').append(escape(parameter.getValue()));
		}
		return result.toString();
	}
}
