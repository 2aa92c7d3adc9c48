package jetbrains.teamcity.core.remote;

import java.io.Serializable;

import org.eclipse.core.runtime.QualifiedName;
import org.jetbrains.annotations.Nullable;

/**
 * The record of a remote run kept by the IDE (saved with Java serialization by RemoteRunManager2): the session
 * data, and values the providers attach to it in {@link jetbrains.teamcity.vcs.ITCCommitter#prepare}.
 */
public interface ITCRemoterunContext extends Serializable {

	/**
	 * Null when nothing was put under the key.
	 */
	@Nullable
	Object get(QualifiedName key);

	/** @param value must be serializable */
	void put(QualifiedName key, Serializable value);

	/**
	 * Null until session data has been set.
	 */
	@Nullable
	IRemoteRunSessionData getSessionData();
}
