package jetbrains.teamcity.vcs;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.jetbrains.annotations.NotNull;

/**
 * Implemented by the Subscriber of a remote-run provider whose version-control client stores credentials.
 */
public interface ICredentialProvider {

	/** The credentials stored now; read again on each call. */
	@NotNull
	Collection<ICredential> getCredentials();

	/** Forgets the credential (one of {@link #getCredentials()}). */
	void remove(@NotNull ICredential credential) throws CoreException;

	/** Forgets all the credentials of this provider. */
	void removeAll() throws CoreException;
}
