/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/**
 * The connection state of a {@link TeamCitySnapshot} changed.
 */
public class StateChangedEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final TeamCityState myOldState;
	private final TeamCityState myNewState;

	public StateChangedEvent(@NotNull TeamCitySnapshot source, @NotNull TeamCityState oldState, @NotNull TeamCityState newState) {
		super(source);
		myOldState = oldState;
		myNewState = newState;
	}

	@Override
	public TeamCitySnapshot getSource() {
		return (TeamCitySnapshot) super.getSource();
	}

	@NotNull
	public TeamCityState getOldState() {
		return myOldState;
	}

	@NotNull
	public TeamCityState getNewState() {
		return myNewState;
	}
}
