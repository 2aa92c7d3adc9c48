package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implemented by the Subscriber of an {@link jetbrains.teamcity.core.remote.IRemoteRunProvider} that can tell the
 * repository location of local resources and commit the changes of a remote run.
 */
public interface ITCCommitter {

	/**
	 * @return the repository location (URL) of a resource the subscriber supervises, as the server's VCS roots name
	 *         it; null if unknown
	 */
	@Nullable
	String getResourceURI(@NotNull IResource resource, @NotNull IProgressMonitor monitor) throws TeamException;

	/** Called before the patch of a remote run is made; may attach values to the context. */
	void prepare(@NotNull ITCRemoterunContext context, @NotNull SyncInfoTree tree, @NotNull IProgressMonitor monitor)
			throws TeamException;

	/**
	 * Commits the paths of the session that belong to this committer, with the session's comment.
	 *
	 * @throws ValidationException when the working copy no longer allows the commit (nothing is committed then)
	 */
	void doDelayedCommit(@NotNull IRemoteRunSessionData data, @NotNull IProgressMonitor monitor) throws TeamException,
			ValidationException;

	/** Drops the local changes of the resources. */
	void revert(@NotNull Collection<IResource> resources, @NotNull IProgressMonitor monitor) throws TeamException;

	/** Why a delayed commit could not even start. */
	public static class ValidationException extends Exception {
		/**
		 * A fixed serial version, since the exception is Serializable.
		 */
		private static final long serialVersionUID = 1L;

		private final IStatus myStatus;

		/**
		 * Message and cause come from the status, so getMessage and getCause agree with it. The
		 * status itself is kept whole for callers.
		 */
		public ValidationException(@NotNull IStatus status) {
			super(status.getMessage(), status.getException());
			myStatus = status;
		}

		@NotNull
		public IStatus getStatus() {
			return myStatus;
		}
	}
}
