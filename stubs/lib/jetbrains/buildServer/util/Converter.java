/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.util;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a <code>ResultType</code> out of a <code>SourceType</code>.
 */
public interface Converter<ResultType, SourceType> {
	ResultType createFrom(@NotNull SourceType source);
}
