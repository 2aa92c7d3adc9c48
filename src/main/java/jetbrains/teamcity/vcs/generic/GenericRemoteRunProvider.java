package jetbrains.teamcity.vcs.generic;

import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.core.shelve.ShelveManager;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * The remote-run provider that works through the command lines configured in the preferences
 * (jetbrains.teamcity.vcs.generic.*, by default Subversion's), when jetbrains.teamcity.remoterun.use.generic is on.
 * Contributed to the extension point jetbrains.teamcity.core.remoteRunProvider.
 */
@SuppressWarnings("restriction")
public class GenericRemoteRunProvider implements IRemoteRunProvider {

	private GenericSubscriber mySubscriber;
	private GenericShelveSupport myShelveSupport;

	public GenericRemoteRunProvider() {
	}

	public synchronized Subscriber getSubscriber() {
		// Created once, on first request, with its shelve support registered alongside. Later
		// calls return the same subscriber.
		if (mySubscriber == null) {
			mySubscriber = new GenericSubscriber();
			myShelveSupport = new GenericShelveSupport(mySubscriber);
			ShelveManager.getInstance().addSupport(myShelveSupport);
		}
		return mySubscriber;
	}

	/** No change sets of its own: all the changes go to the default set. */
	public ActiveChangeSetManager createChangeSetManager(TCWorkspaceChangeSetManager.DefaultChangeSet defaultSet) {
		return null;
	}

	public synchronized void dispose() {
		if (mySubscriber != null) {
			mySubscriber.dispose();
			ShelveManager.getInstance().removeSupport(myShelveSupport);
		}
		// After dispose, the next getSubscriber creates and registers a fresh subscriber.
		mySubscriber = null;
	}
}
