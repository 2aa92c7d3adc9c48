/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.util.filters;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which elements to keep.
 */
public interface Filter<T> {
	boolean accept(@NotNull T data);
}
