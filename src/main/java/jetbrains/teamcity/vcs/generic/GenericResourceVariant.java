/*
 * Represents the base side of a changed path for the synchronize framework. Content is fetched on
 * demand through the working copy's fetchcontent command and wrapped in an in-memory stream.
 * Storage exposes that content read-only, and only for files. Every variant reports the same
 * content identifier, so telling two variants apart depends only on the working-copy folder and
 * the path.
 */
package jetbrains.teamcity.vcs.generic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.variants.IResourceVariant;
import org.jetbrains.annotations.NotNull;

/**
 * The base (last updated) state of a versioned path of a working copy; its content comes from the fetchcontent
 * command.
 */
class GenericResourceVariant implements IResourceVariant {
	/**
	 * Also the revision that GenericSyncInfo falls back to when the info command gives no
	 * revision.
	 */
	static final String BASE = "BASE"; //$NON-NLS-1$

	private final GenericWorkingCopy myWorkingCopy;
	private final String myPath;
	private final boolean isContainer;

	GenericResourceVariant(@NotNull GenericWorkingCopy workingCopy, @NotNull String path, boolean container) {
		myWorkingCopy = workingCopy;
		myPath = path;
		isContainer = container;
	}

	public String getName() {
		return new Path(myPath).lastSegment();
	}

	public boolean isContainer() {
		return isContainer;
	}

	/** The base content; throws when the fetchcontent command fails. */
	@NotNull
	InputStream getContent(@NotNull IProgressMonitor monitor) throws CoreException {
		try {
			// The whole content is buffered in memory, and an IOException becomes a CoreException
			// carrying its message.
			return new ByteArrayInputStream(myWorkingCopy.fetchContent(myPath, monitor));
		} catch (IOException e) {
			throw new CoreException(Util.createStatus(IStatus.ERROR, e.getMessage()));
		}
	}

	public IStorage getStorage(IProgressMonitor monitor) throws TeamException {
		// Containers have no content, so they get no storage.
		if (isContainer)
			return null;
		return new IStorage() {
			public InputStream getContents() throws CoreException {
				return getContent(new NullProgressMonitor());
			}

			public IPath getFullPath() {
				return new Path(myPath);
			}

			public String getName() {
				return GenericResourceVariant.this.getName();
			}

			public boolean isReadOnly() {
				return true;
			}

			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};
	}

	public String getContentIdentifier() {
		return BASE;
	}

	/**
	 * These are the UTF-8 bytes of BASE, identical for every variant, so they cannot tell variants
	 * apart.
	 */
	public byte[] asBytes() {
		return getContentIdentifier().getBytes(Charset.forName("UTF-8")); //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GenericResourceVariant
				&& ((GenericResourceVariant) other).myWorkingCopy.getFolder().equals(myWorkingCopy.getFolder())
				&& ((GenericResourceVariant) other).myPath.equals(myPath);
	}

	@Override
	public int hashCode() {
		// Uses only the path, which stays consistent with equals: the same relative path in
		// different working copies collides here but is unequal there.
		return myPath.hashCode();
	}
}
