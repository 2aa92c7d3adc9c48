package jetbrains.teamcity.core.remote;

import java.io.Serializable;
import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file or folder sent in a remote run: where it is locally, its id in the repository (the path the server knows
 * the change by) and the revision it was based on ("empty" when it has none: a new file).
 */
public class RemoteResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private final URI myLocalURI;
	private final String myRemoteID;
	/**
	 * The revision may be null; toString then prints "null".
	 */
	private final String myRevision;

	public RemoteResource(@NotNull URI localURI, @NotNull String remoteID, @Nullable String revision) {
		myLocalURI = localURI;
		myRemoteID = remoteID;
		myRevision = revision;
	}

	@NotNull
	public URI getLocalURI() {
		return myLocalURI;
	}

	@NotNull
	public String getRemoteID() {
		return myRemoteID;
	}

	@Nullable
	public String getRevision() {
		return myRevision;
	}

	@Override
	public String toString() {
		// The format is "<local URI> -> <remote id> (<revision>)".
		return String.format("%s -> %s (%s)", myLocalURI, myRemoteID, myRevision); //$NON-NLS-1$
	}
}
