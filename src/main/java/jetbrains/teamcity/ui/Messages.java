package jetbrains.teamcity.ui;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the jetbrains.teamcity.ui package, read from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "jetbrains.teamcity.ui.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once, when the class loads. If the bundle is missing, class
	 * initialisation fails and every later use of Messages fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), Messages.class.getClassLoader());

	private Messages() {
	}

	/**
	 * Returns the text for the key, or null if the bundle does not hold the key.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
