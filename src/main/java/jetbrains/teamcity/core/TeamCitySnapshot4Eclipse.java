/*
 * Binds the library's server snapshot to the Eclipse IDE and its settings, exposing the typed
 * settings and the server URL. It takes its update interval from the live connection preferences.
 */
package jetbrains.teamcity.core;

import java.net.URL;

import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.teamcity.EclipseIDE;
import jetbrains.teamcity.EclipseIDESettings;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's session with a TeamCity server: the library's snapshot with the IDE's settings.
 */
public class TeamCitySnapshot4Eclipse extends TeamCitySnapshot {

	public TeamCitySnapshot4Eclipse(@NotNull EclipseIDE ide, @NotNull EclipseIDESettings settings) {
		super(ide, settings);
	}

	@Override
	@NotNull
	public EclipseIDESettings getSettings() {
		return (EclipseIDESettings) super.getSettings();
	}

	public String getServerURL() {
		return getSettings().getServerUrl();
	}

	/**
	 * Converts the URL and password array to strings for the inherited logon.
	 */
	public void logon(@NotNull URL url, @NotNull String login, @NotNull char[] password) {
		logon(url.toString(), login, new String(password));
	}

	@Override
	protected long getUpdateInterval() {
		// Read on each call, so a changed interval preference takes effect; the value is in
		// milliseconds.
		return getSettings().getConnectionParams().getUpdateInterval();
	}

	@Override
	@NotNull
	protected String getPluginBuildNumber() {
		return Util.getPluginBuildNumber();
	}
}
