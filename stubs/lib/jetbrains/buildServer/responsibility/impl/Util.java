/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.responsibility.impl;

import jetbrains.buildServer.responsibility.ResponsibilityEntry;

import org.jetbrains.annotations.Nullable;

public class Util {
	protected Util() {
	}

	/**
	 * @return true while somebody investigates: the entry is in state {@link ResponsibilityEntry.State#TAKEN}
	 */
	public static boolean isActive(@Nullable ResponsibilityEntry entry) {
		return entry != null && entry.getState().isActive();
	}
}
