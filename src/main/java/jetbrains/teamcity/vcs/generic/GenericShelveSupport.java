package jetbrains.teamcity.vcs.generic;

import java.io.InputStream;
import java.util.Collection;

import jetbrains.teamcity.core.shelve.IShelveSupport;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Puts the shelved files of the subscriber's working copies back to their base: the content of the fetchcontent
 * command; a new file, which has no base or whose base content can't be fetched, is deleted (unshelving creates
 * again a file it does not find). The subscriber scans the files again when the workspace reports them changed.
 */
class GenericShelveSupport implements IShelveSupport {

	private final GenericSubscriber mySubscriber;

	GenericShelveSupport(@NotNull GenericSubscriber subscriber) {
		mySubscriber = subscriber;
	}

	public void shelved(@NotNull Collection<? extends IResource> resources, @NotNull IProgressMonitor monitor)
			throws CoreException {
		IResource[] shelved = resources.toArray(new IResource[resources.size()]);
		// Rescans first, so the sync info below reflects the files as they are now.
		mySubscriber.refresh(shelved, IResource.DEPTH_ZERO, monitor);
		for (IResource resource : shelved) {
			SyncInfo info = mySubscriber.getSyncInfo(resource);
			// Unchanged resources and folders are left alone.
			if (info == null || !(resource instanceof IFile))
				continue;
			InputStream base = null;
			if (info.getBase() != null) {
				try {
					// The subscriber only creates bases of this class.
					base = ((GenericResourceVariant) info.getBase()).getContent(monitor);
				} catch (CoreException e) {
					// no base content to fetch (a file added but not committed): handled as a new file
				}
			}
			// A file is deleted with its local history kept. Otherwise the base content is written
			// over it, forced and with history.
			if (base == null)
				resource.delete(IResource.FORCE | IResource.KEEP_HISTORY, monitor);
			else
				((IFile) resource).setContents(base, true, true, monitor);
		}
	}
}
