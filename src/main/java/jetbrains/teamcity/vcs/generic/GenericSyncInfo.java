package jetbrains.teamcity.vcs.generic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An outgoing change the status commands listed. Its remote id is the resource's repository URL; it adapts to
 * {@link ITCResourceContentProvider} giving the base content.
 */
class GenericSyncInfo extends SyncInfo implements ITCSyncInfo {
	/** The revision of a resource that has no base: a new one. */
	static final String EMPTY_REVISION = "empty"; //$NON-NLS-1$

	private final int myKind;
	private final GenericWorkingCopy myWorkingCopy;
	private final String myPath;
	private final String myRemoteID;
	private String myRevision;

	/**
	 * @param base null for a new resource
	 * @param kind the SyncInfo kind (direction and change)
	 * @param remoteID null if the repository URL is unknown
	 */
	GenericSyncInfo(@NotNull IResource local, @Nullable GenericResourceVariant base,
			@NotNull IResourceVariantComparator comparator, int kind, @NotNull GenericWorkingCopy workingCopy,
			@NotNull String path, @Nullable String remoteID) {
		// There is no remote variant. The kind is not computed by comparison; calculateKind
		// returns the kind the status commands decided.
		super(local, base, null, comparator);
		myKind = kind;
		myWorkingCopy = workingCopy;
		myPath = path;
		myRemoteID = remoteID;
	}

	@Override
	protected int calculateKind() {
		// This is the kind passed to the constructor, as found by the scan.
		return myKind;
	}

	/** The generic provider has no change lists. */
	public String getChangelist() {
		return null;
	}

	public String getRemoteID() {
		return myRemoteID;
	}

	/** "empty" for a new resource; else the "Revision: " the info command shows for it, or "BASE". */
	public synchronized String getRevision() {
		// The value is cached, so the info command runs at most once per instance. A failed run is
		// not retried, because the fallback below is cached too.
		if (myRevision == null) {
			if (getBase() == null) {
				myRevision = EMPTY_REVISION;
			} else {
				try {
					myRevision = myWorkingCopy.info(myPath, new NullProgressMonitor()).get("revision"); //$NON-NLS-1$
				} catch (IOException e) {
					Debug.getInstance().log(Debug.DEBUG_VCS, e);
				}
				// The info command failed or printed no "Revision: " line.
				if (myRevision == null)
					myRevision = GenericResourceVariant.BASE;
			}
		}
		return myRevision;
	}

	public URI getLocalURI() {
		return getLocal().getLocationURI();
	}

	public RemoteResource getRemoteResource() {
		URI local = getLocalURI();
		// Null when either the repository URL or the local location is unknown.
		return myRemoteID != null && local != null ? new RemoteResource(local, myRemoteID, getRevision()) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		// Only files adapt to a content provider; folders go to the superclass.
		if (ITCResourceContentProvider.class == adapter && getLocal().getType() == IResource.FILE) {
			return (T) new ITCResourceContentProvider() {
				public InputStream getContent() throws CoreException {
					GenericResourceVariant base = (GenericResourceVariant) getBase();
					// A new file has no base, so its base content is empty and the whole file
					// compares as added.
					return base != null ? base.getContent(new NullProgressMonitor()) : new ByteArrayInputStream(
							new byte[0]);
				}
			};
		}
		return super.getAdapter(adapter);
	}
}
