/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import org.jetbrains.annotations.NotNull;

/**
 * Is told when the connection state of a {@link TeamCitySnapshot} changes.
 */
public interface StateChangedListener {
	void stateChanged(@NotNull StateChangedEvent event);
}
