package jetbrains.teamcity.vcs;

import java.net.URI;

import jetbrains.teamcity.core.remote.RemoteResource;

import org.jetbrains.annotations.Nullable;

/**
 * Implemented by the SyncInfos of remote-run providers: what a remote run needs to know of an outgoing change.
 */
public interface ITCSyncInfo {

	/** The name of the change list (change set) the change is in; null or "&lt;Default&gt;" for none. */
	@Nullable
	String getChangelist();

	/** The repository location of the resource: the path the server maps to its VCS roots. */
	String getRemoteID();

	/** The revision the local resource is based on ("empty" when it has none). */
	@Nullable
	String getRevision();

	/**
	 * Where the changed resource lies on the local machine.
	 */
	URI getLocalURI();

	/** Local location, repository id and revision together, as a remote run keeps them; null if not sendable. */
	@Nullable
	RemoteResource getRemoteResource();
}
