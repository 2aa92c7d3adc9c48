/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import org.jetbrains.annotations.NotNull;

/**
 * Knows the root URL of the server's web pages.
 */
public interface RootUrlHolder {
	@NotNull
	String getRootUrl();

	void setRootUrl(@NotNull String rootUrl);
}
