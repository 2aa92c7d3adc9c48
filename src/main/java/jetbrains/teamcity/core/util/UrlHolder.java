/*
 * Holds a root URL string that can be replaced after construction; getRootUrl returns whatever was
 * set last.
 */
package jetbrains.teamcity.core.util;

import jetbrains.buildServer.RootUrlHolder;

import org.jetbrains.annotations.NotNull;

/**
 * The holder of system url.
 */
public class UrlHolder implements RootUrlHolder {
	
	private String myUrl;

	public UrlHolder(@NotNull String url) {
        myUrl = url;
	}

	@NotNull
    public String getRootUrl() {
		return myUrl;
	}

	public void setRootUrl(@NotNull String rootUrl) {
		myUrl = rootUrl;
	}

}
