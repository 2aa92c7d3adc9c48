/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverProxy;

import jetbrains.buildServer.xmlrpc.XmlRpcTarget;

/**
 * Lets the IDE cancel remote calls.
 */
public interface ApplicationFacade {
	/**
	 * @return what a remote call polls, while it waits for the answer, to learn whether the user canceled it
	 */
	XmlRpcTarget.Cancelable createCancelable();

	/**
	 * A remote call was abandoned because the user canceled it.
	 */
	void onProcessCanceled();
}
