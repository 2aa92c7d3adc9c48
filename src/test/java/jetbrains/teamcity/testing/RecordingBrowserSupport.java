package jetbrains.teamcity.testing;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * The IDE's browser support while tests run (contributed by the test fragment's fragment.xml): opens no browser and
 * records each page asked for as "style url", the style being the IWorkbenchBrowserSupport flags of the browser.
 */
public class RecordingBrowserSupport extends AbstractWorkbenchBrowserSupport {
	/**
	 * A copy-on-write list, since pages may be opened on another thread than the one where the
	 * tests read the list.
	 */
	public static final List<String> OPENED = new CopyOnWriteArrayList<String>();

	@Override
	public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
		return new IWebBrowser() {
			public String getId() {
				return browserId;
			}

			public void openURL(URL url) {
				// For example, a page opened through createBrowser(id) is recorded as "0 "
				// followed by its URL.
				OPENED.add(style + " " + url);
			}

			public boolean close() {
				return true;
			}
		};
	}

	@Override
	public IWebBrowser createBrowser(String browserId) {
		// Style 0: no flags.
		return createBrowser(0, browserId, null, null);
	}
}
