/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.vcs;

import jetbrains.buildServer.serverProxy.ProxyFactory;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A changed file of a known change; its content is fetched on demand from the server it came from.
 */
public class VcsFileModification extends VcsChangeInfo {
	private static final long serialVersionUID = 1L;

	private final long myModificationId;
	private final boolean myPersonal;

	private transient RemoteBuildServerFacade myFacade;

	/**
	 * @param modificationId the id of the change the file belongs to
	 * @param personal whether that change is a personal one
	 */
	public VcsFileModification(@NotNull Type type, @NotNull String fileName, @NotNull String relativeFileName, long modificationId, boolean personal) {
		super(type, fileName, relativeFileName);
		myModificationId = modificationId;
		myPersonal = personal;
	}

	public long getModificationId() {
		return myModificationId;
	}

	public boolean isPersonal() {
		return myPersonal;
	}

	/**
	 * Binds the file to the server it is fetched from; files read by a {@link ProxyFactory} are bound already.
	 */
	public void setServerFacade(@Nullable RemoteBuildServerFacade facade) {
		myFacade = facade;
	}

	/**
	 * @return the content of the file after the change
	 * @throws VcsException when the content could not be fetched
	 */
	@NotNull
	public byte[] getContentAfter() throws VcsException {
		if (myFacade == null) {
			throw new VcsException("The change " + myModificationId + " is not bound to a server");
		}
		try {
			return myFacade.getFileContent(myModificationId, myPersonal, getFileName(), true);
		} catch (RuntimeException e) {
			throw new VcsException("Cannot fetch " + getFileName() + " of change " + myModificationId + ": " + e.getMessage(), e);
		}
	}

	private Object readResolve() {
		if (myFacade == null) {
			myFacade = ProxyFactory.getCurrentFacade();
		}
		return this;
	}
}
