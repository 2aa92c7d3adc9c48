package jetbrains.teamcity.core.remote;

import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A version-control provider for remote runs, contributed through the extension point
 * <code>jetbrains.teamcity.core.remoteRunProvider</code> (attribute <code>class</code>; the class needs a public
 * no-argument constructor). The plug-in gathers all of them into a
 * {@link jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider}.
 */
@SuppressWarnings("restriction")
public interface IRemoteRunProvider {

	/**
	 * The team subscriber of the working copies this provider serves: its outgoing changes are what a remote run
	 * sends. To commit after a successful remote run it must also implement {@link jetbrains.teamcity.vcs.ITCCommitter}.
	 * Called often, so it should return the same object each time.
	 */
	@NotNull
	Subscriber getSubscriber();

	/**
	 * @param defaultSet the change set of the changes no other set claims
	 * @return a manager grouping the subscriber's outgoing changes into change sets, or null to put them all into
	 *         the default set
	 */
	@Nullable
	ActiveChangeSetManager createChangeSetManager(@NotNull TCWorkspaceChangeSetManager.DefaultChangeSet defaultSet);

	/** Frees what the provider holds; called when the last user releases the workspace provider. */
	void dispose();
}
