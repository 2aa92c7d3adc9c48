/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package com.jetbrains.teamcity;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class Util {
	private Util() {
	}

	/**
	 * Follows the chain of causes to its end.
	 *
	 * @return the innermost cause, the given throwable itself when it has no cause, <code>null</code> for <code>null</code>
	 */
	@Nullable
	public static Throwable getRootCause(@Nullable Throwable throwable) {
		if (throwable == null) return null;
		final Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		Throwable current = throwable;
		while (current.getCause() != null && current.getCause() != current && seen.put(current, Boolean.TRUE) == null) {
			current = current.getCause();
		}
		return current;
	}
}
