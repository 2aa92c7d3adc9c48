/*
 * Subclasses supply the address by overriding getURL. run then asks the workbench browser support
 * for a browser that matches the preference and opens the address in it, logging any failure
 * instead of throwing.
 */
package jetbrains.teamcity.ui.actions;

import java.net.URL;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opens the page {@link #getURL()} names in the browser chosen in the preferences (internal, external or the
 * workbench's default).
 */
public class OpenURLAction extends Action {

	public OpenURLAction() {
	}

	public OpenURLAction(String text) {
		super(text);
	}

	/**
	 * Returns null here, so an action that does not override this method does nothing when run.
	 */
	protected String getURL() {
		return null;
	}

	@Override
	public void run() {
		String url = getURL();
		if (url == null) {
			return;
		}
		try {
			IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
			String option = Activator.getDefault().getPreferenceStore().getString(Constants.Preferences.BROWSER_OPTION);
			IWebBrowser browser;
			if (Constants.Preferences.BROWSER_EXTERNAL.equals(option)) {
				browser = support.getExternalBrowser();
			} else {
				// Internal opens the page as an editor. Any other value, including an unset
				// preference, gets style 0, which leaves the choice to the workbench.
				int style = Constants.Preferences.BROWSER_INTERNAL.equals(option) ? IWorkbenchBrowserSupport.AS_EDITOR : 0;
				browser = support.createBrowser(style | IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR,
						Activator.class.getName(), getText(), url);
			}
			// A malformed address throws MalformedURLException, which is caught below and logged
			// like any other failure.
			browser.openURL(new URL(url));
		} catch (Exception e) {
			Activator.getDefault().getLog().log(Util.createStatus(IStatus.ERROR, e));
		}
	}
}
