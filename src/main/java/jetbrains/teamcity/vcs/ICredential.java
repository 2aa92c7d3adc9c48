package jetbrains.teamcity.vcs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A password (or other secret) a version-control client keeps for a location, as the "Stored VCS passwords"
 * preference page lists it.
 */
public interface ICredential {

	/** Where the credential is used: a repository URL or an authentication realm. */
	@NotNull
	String getLocation();

	/**
	 * May be null: a credential need not carry a user name.
	 */
	@Nullable
	String getUsername();

	/** The kind of version control the credential is for, e.g. "svn". */
	@NotNull
	String getType();

	/** The provider that keeps the credential and can remove it. */
	@NotNull
	ICredentialProvider getProvider();
}
