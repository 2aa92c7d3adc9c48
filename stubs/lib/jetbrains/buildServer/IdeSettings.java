/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer;

import jetbrains.buildServer.serverProxy.ProxySettings;

/**
 * The connection settings of the IDE.
 */
public interface IdeSettings {
	String getServerUrl();

	ProxySettings getProxySettings();
}
