/*
 * Holds the package's user-visible texts as public static String fields, which Eclipse's NLS
 * mechanism fills from a resource bundle when the class is first loaded, so callers simply read
 * the fields.
 */
package jetbrains.teamcity.vcs.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the jetbrains.teamcity.vcs.ui package, read from messages.properties beside this class.
 */
public class Messages extends NLS {
	/**
	 * Base name of the bundle, resolved through this class's loader; it must match the properties
	 * file's package and name for the fields to be filled from it.
	 */
	private static final String BUNDLE_NAME = "jetbrains.teamcity.vcs.ui.messages"; //$NON-NLS-1$

	/**
	 * Each field name is also its key in the bundle, because NLS matches fields to keys by name,
	 * so renaming a field needs the same rename of its key.
	 */
	public static String ConfigurationControl_clear_action_name;
	public static String ConfigurationControl_counter_pattern;
	public static String RunOptionsControl_ask_for_confirmation_label;
	public static String RunOptionsControl_commit_option_label;
	public static String RunOptionsControl_group_title;
	public static String RunOptionsControl_if_no_new_tests_item;
	public static String RunOptionsControl_if_success_item;
	public static String ShelveTreeViewControl_compare_with_workspace;
	public static String ShelveTreeViewControl_mark_resolved;
	public static String ShelveTreeViewControl_reassign;
	public static String TCRemoteRunWizard_changes_page_message;
	public static String TCRemoteRunWizard_changes_page_title;
	public static String TCRemoteRunWizard_changes_viewer_title;
	public static String TCRemoteRunWizard_comments_title;
	public static String TCRemoteRunWizard_configurations_page_title;
	public static String TCRemoteRunWizard_configurations_viewer_title;
	public static String TCRemoteRunWizard_no_selected_changes_error_message;
	public static String TCRemoteRunWizard_no_selected_configurations_error_message;
	public static String TCRemoteRunWizard_refresh_action_name;
	public static String TCRemoteRunWizard_refresh_job_name;
	public static String TCRemoteRunWizard_selected_changes_info_pattern;
	public static String TCRemoteRunWizard_selected_configurations_info_pattern;
	public static String TCWizardDialog_title;

	static {
		// Runs once when the class is initialized, before any field is read, and fills the fields
		// by reflection.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, as the class only holds static texts and is never instantiated.
	 */
	private Messages() {
	}
}
