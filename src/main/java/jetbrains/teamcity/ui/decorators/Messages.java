/*
 * The static block's NLS.initializeMessages fills each public static String field from the bundle
 * key of the same name. It reads the bundle given by BUNDLE_NAME, so renaming a field requires
 * renaming its key.
 */
package jetbrains.teamcity.ui.decorators;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the jetbrains.teamcity.ui.decorators package, read from messages.properties beside this class.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "jetbrains.teamcity.ui.decorators.messages"; //$NON-NLS-1$

	public static String RemoteRunLightweightDecorator_parameters_overrided_message_part;
	public static String RemoteRunLightweightDecorator_parameters_overrided_message_single;
	public static String RemoteRunLightweightDecorator_running_options_set_part;
	public static String RemoteRunLightweightDecorator_running_options_set_single;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, since only the static fields are used.
	 */
	private Messages() {
	}
}
