/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.serverSide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.RootUrlHolder;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the URLs of the server's web pages.
 */
public class WebLinks {
	private final RootUrlHolder myRootUrlHolder;

	public WebLinks(@NotNull RootUrlHolder rootUrlHolder) {
		myRootUrlHolder = rootUrlHolder;
	}

	@NotNull
	private String root() {
		final String root = myRootUrlHolder.getRootUrl().trim();
		return root.endsWith("/") ? root : root + "/";
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the results page of a build
	 */
	@NotNull
	public String getViewResultsUrl(@NotNull Build build) {
		return root() + "viewLog.html?buildId=" + build.getBuildId() + "&buildTypeId=" + encode(build.getBuildTypeId());
	}

	/**
	 * @return the home page of a configuration
	 */
	@NotNull
	public String getConfigurationHomePageUrl(@NotNull BuildType buildType) {
		return root() + "viewType.html?buildTypeId=" + encode(buildType.getBuildTypeId());
	}

	/**
	 * @return the page with the history of a test in a project
	 */
	@NotNull
	public String getTestDetailsUrl(@NotNull String projectId, long testNameId) {
		return root() + "project.html?projectId=" + encode(projectId) + "&testNameId=" + testNameId + "&tab=testDetails";
	}

	/**
	 * @return the page where the user edits the notification rules of a notifier
	 */
	@NotNull
	public String getEditNotificationsUrl(@NotNull String notificatorType) {
		return root() + "profile.html?tab=userNotifications&notificatorType=" + encode(notificatorType);
	}
}
