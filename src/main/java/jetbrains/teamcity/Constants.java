/*
 * Shared constants for the plugin: plain string tokens, an Eclipse job scheduling rule, and nested
 * groups of keys for build parameters, JVM properties, dialog settings, resource properties, help
 * contexts, views, authorization, notifications and preferences. The values are fixed strings and
 * objects created once when the interface loads. Several groups hold the same key string in two
 * forms: ProjectProps wraps it in a QualifiedName under the "jetbrains.teamcity.core" qualifier,
 * while Preferences keeps it as a plain string. Keep each pair in step when renaming a key.
 */
package jetbrains.teamcity;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Constants are reached as Constants.X or through nested names such as Constants.Preferences.X;
 * the nested interfaces add no behaviour.
 */
public interface Constants {

	public static final String EMPTY_STRING = "";
	public static final String SPACE_STRING = " ";
	public static final String ZERO_STRING = "0";
	public static final String DOT_STRING = ".";
	public static final String COMMA_STRING = ",";
	public static final String QUOTE_STRING = "\"";
	public static final String SHARP_STRING = "#";
	public static final String SLASH_STRING = "/";
	public static final String TAB_STRING = "\t";
	public static final String NEWLINE_STRING = "\n";
	/**
	 * A regex character class that matches one line-break character, either \n or \r. Splitting
	 * "a\r\nb" with it gives "a", "", "b", because \r and \n are each matched separately.
	 */
	public static final String NEWLINE_PATTERN = "[\n\r]";
	/**
	 * Placeholder text for a value that is not known, as opposed to EMPTY_STRING.
	 */
	public static final String UNKNOWN_STRING = "<unknown>";
	/**
	 * Default server address: plain HTTP to the local machine on port 8111, with a trailing slash.
	 */
	public static final String DEFAULT_TEAMCITY_URL = "http://localhost:8111/";
	
	public static final String DEFAULT_CHANGESET = "<Default>";
	/**
	 * One shared zero-length array. It can be handed out freely because a zero-length array has no
	 * elements that could be changed.
	 */
	public static final IResource[] EMPTY_RESOURCES = new IResource[0];
	/**
	 * Two distinct revision strings, "empty" and "0", are kept here; code that compares revisions
	 * must test both if it means either.
	 */
	public static final String EMPTY_REVISION = "empty";
	public static final String EMPTY_REVISION_0 = "0";
	
	/**
	 * A single monitor instance shared by every caller. Its canceled flag is therefore shared too:
	 * calling setCanceled(true) on it is seen by every user that checks isCanceled.
	 */
	public static final IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();
	/**
	 * A rule that conflicts with, and contains, only itself. The Eclipse job manager does not run
	 * two jobs holding conflicting rules at once, so jobs scheduled with this rule run one after
	 * another. A job holding it cannot begin a nested rule other than this same instance, because
	 * contains returns false for any other rule.
	 */
	public static final ISchedulingRule TEAMCITY_SCHEDULING_RULE = new ISchedulingRule() {

		public boolean contains(ISchedulingRule schedulingrule) {
			// Identity comparison, not equals: only this exact instance counts.
			return schedulingrule == TEAMCITY_SCHEDULING_RULE;
		}

		public boolean isConflicting(ISchedulingRule schedulingrule) {
			// Same identity test as contains, which makes this rule mutually exclusive only with
			// itself.
			return schedulingrule == TEAMCITY_SCHEDULING_RULE;
		}
	};

	/**
	 * Build parameter prefixes
	 */
	public interface BuildParameters {
		/**
		 * Prefixes joined to a parameter name, e.g. SYS_PROP_PREFIX + "foo" gives "system.foo" and
		 * ENV_VAR_PREFIX + "PATH" gives "env.PATH".
		 */
		public static final String SYS_PROP_PREFIX = "system."; 
		public static final String ENV_VAR_PREFIX = "env."; 
	}
	
	
	/**
	 * Some java vm properties used
	 */
	public interface JavaProperties {
		/**
		 * Read as a JVM system property, so it would be given as -Dteamcity.use.legacy.ui=... on
		 * the command line.
		 */
		public static final String USE_LEGACY_UI = "teamcity.use.legacy.ui";
	}

	/**
	 * Strings linked to dialog setting sections
	 * 
	 */
	public interface DialogSettings{
		
		/**
		 * Used to record remote run dialog settings
		 */
		public static final String REMOTE_RUN_DIALOG_SETTING_ID = "jetbrains.teamcity.ui.remoteRunDialog"; //$NON-NLS-N$
		
		/**
		 * Used to record remote run data between steps (section id) 
		 */
		public static final String REMOTE_RUN_DIALOG_WIZARD_ID = "jetbrains.teamcity.vcs.ui.remoterun.wizard"; //$NON-NLS-N$
		
		/**
		 * Used to record commit dialog data between steps (section id) 
		 */
		public static final String COMMIT_DIALOG_ID = "jetbrains.teamcity.vcs.ui.commit.dialog"; //$NON-NLS-N$
		
	}

	/**
	 * Property qualifiers to live with core elements.
	 *
	 */
	public interface ProjectProps {
		
		/**
		 * SHARED_KEY and SHARED_VALUE form a key/value pair: the qualified name
		 * "jetbrains.teamcity.core" + "vcs" with the value "shared".
		 */
		public static final QualifiedName SHARED_KEY = new QualifiedName("jetbrains.teamcity.core", "vcs"); // NON-NLS-1$
		public static final String SHARED_VALUE = "shared"; // NON-NLS-1$
		
		/*
		 * Values to manage CLTI
		 */
		public static final QualifiedName CLTI_ENABLE_PROJECTS_PROPS_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.clti.enable.projects.props"); // NON-NLS-1$
		/**
		 * Each CLTI_* key below uses, as its local name, the same string as the matching
		 * Preferences.GENERIC_* constant; for example this one matches GENERIC_DELETED.
		 */
		public static final QualifiedName CLTI_DELETED_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.generic.deleted"); // NON-NLS-1$
		public static final QualifiedName CLTI_CONFLICT_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.generic.conflict"); // NON-NLS-1$
		public static final QualifiedName CLTI_MODIFIED_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.generic.modified"); // NON-NLS-1$
		public static final QualifiedName CLTI_NEW_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.generic.new"); // NON-NLS-1$
		public static final QualifiedName CLTI_COMMIT_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.generic.commit"); // NON-NLS-1$
		public static final QualifiedName CLTI_ADD_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.generic.add"); // NON-NLS-1$
		/**
		 * Local name matches Preferences.GENERIC_CONTENT.
		 */
		public static final QualifiedName CLTI_FETCH_CONTENT = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.generic.fetchcontent"); // NON-NLS-1$
		
		/*
		 * Values to manage git (regular)
		 */
		public static final QualifiedName GIT_ENABLE_PROJECT_PROPS = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.git.enable.projects.props"); // NON-NLS-1$
		/**
		 * Local name matches Preferences.GIT_ENABLE_REFS_SETTINGS; GIT_ENABLE_PROJECT_PROPS above
		 * matches Preferences.GIT_ENABLE_PROJECTS_PROPS.
		 */
		public static final QualifiedName GIT_ENABLE_REFS_SETTINGS = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.git.enable.refs.props"); // NON-NLS-1$
		/**
		 * GIT_LOCAL_REF_KEY and GIT_REMOTE_REF_KEY match Preferences.GIT_LOCAL_REF and
		 * GIT_REMOTE_REF.
		 */
		public static final QualifiedName GIT_LOCAL_REF_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.git.localref"); // NON-NLS-1$
		public static final QualifiedName GIT_REMOTE_REF_KEY  = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.git.remoteref"); // NON-NLS-1$
		
		/**
		 * The local name ends in "remoteres" and matches Preferences.RR_REMOTE_RESOURCES_KEY,
		 * although this field is named for a ref.
		 */
		public static final QualifiedName RR_REMOTE_REF_KEY = new QualifiedName("jetbrains.teamcity.core", "jetbrains.teamcity.vcs.rr.remoteres"); // NON-NLS-1$
		
		
	}
	
	/**
	 * Help context identifiers, referred to by string.
	 */
	public interface Help {

		public static final String SHARING_SELECT_CONNECTION_PAGE = "jetbrains.teamcity.ui.help.sharing.connection.page"; // NON-NLS-1$
		public static final String SHARING_NEW_CONNECTION_PAGE = "jetbrains.teamcity.ui.help.sharing.new.connection.page"; // NON-NLS-1$
		public static final String SHARING_SELECT_VCSROOT_PAGE = "jetbrains.teamcity.ui.help.sharing.vcsroot.page"; // NON-NLS-1$
		public static final String REMOTE_RUN_DIALOG = "jetbrains.teamcity.vcs.ui.RemoteRunDialog"; // NON-NLS-1$
	}

	/**
	 * View, model participant and model provider identifiers, looked up by string, so each value
	 * must stay identical to the id it refers to.
	 */
	public interface Views {
		public static final String WATCHED_PROJECTS = "jetbrains.teamcity.ui.WatchedProjectsView"; // NON-NLS-1$
		public static final String REMOTE_RUN = "jetbrains.teamcity.ui.RemoteRunView"; // NON-NLS-1$
		public static final String CHANGES = "jetbrains.teamcity.ui.ChangesView"; // NON-NLS-1$
		public static final String TESTS = "jetbrains.teamcity.ui.TestView"; // NON-NLS-1$
		public static final String INVESTIGATIONS = "jetbrains.teamcity.ui.InvestigationsView"; // NON-NLS-1$
		public static final String MODEL_PARTICIPANT_ID = "jetbrains.teamcity.vcs.ui.TCModelParticipant"; // NON-NLS-1$
		public static final String MODEL_PROVIDER_ID = "jetbrains.teamcity.core.changeModel"; // NON-NLS-1$

	}

	public interface Authorization {

		/**
		 * URL and REALM are used together as one pair of values.
		 */
		public static final String URL = "http://jetbrains.com/"; // NON-NLS-1$
		public static final String REALM = "jetbrains/teamcity"; // NON-NLS-1$

	}

	public interface Notification {
		/**
		 * Key of a single notification event, kept with the core plugin's naming.
		 */
		public static final String REMOTE_RUN_CUSTOM_DATA_CHANGED = "jetbrains.teamcity.core.remote_run_custom_data_changed"; // NON-NLS-1$
	}

	/**
	 * Preference-store keys. Some are complete keys; others are prefixes or suffixes that are
	 * combined with another string.
	 */
	public interface Preferences {
		public static final String LAST_LOGGED_SERVER_URL = "last.logged.in.server.url"; // NON-NLS-1$
		public static final String LAST_LOGGED_SERVER_USERNAME = "last.logged.in.user.name"; // NON-NLS-1$
		/**
		 * Prefixes: SERVER_URL_PREFIX + "x" gives "url.x", and SERVER_USERNAME_PREFIX + "x" gives
		 * "userName.x".
		 */
		public static final String SERVER_URL_PREFIX = "url."; // NON-NLS-1$
		public static final String SERVER_USERNAME_PREFIX = "userName."; // NON-NLS-1$
		
		/**
		 * The four REMOTERUN_* keys hold short, unqualified names ("commit", "confirm", ...).
		 */
		public static final String REMOTERUN_COMMIT_IF_BUILD_SUCCESS_ONLY = "commit_if_build_success"; // NON-NLS-1$
		public static final String REMOTERUN_COMMIT_IF_NO_NEW_TESTS_FAILED = "commit_if_no_new_tests_failed"; // NON-NLS-1$
		public static final String REMOTERUN_COMMIT = "commit"; // NON-NLS-1$
		public static final String REMOTERUN_CONFIRM = "confirm"; // NON-NLS-1$
		public static final String REMOTERUN_CONFIGURATION_EXPANDED = "remoterun.configurations_expanded"; // NON-NLS-1$
		public static final String REMOTERUN_CHANGES_EXPANDED = "remoterun.changes_expanded"; // NON-NLS-1$
		/**
		 * Starts with a dot, so it reads as a suffix: appended to a base key "abc" it gives
		 * "abc.configurations".
		 */
		public static final String REMOTERUN_CONFIGURATIONS_KEY = ".configurations"; // NON-NLS-1$
		
		/**
		 * BROWSER_OPTION is the key; BROWSER_DEFAULT, BROWSER_EXTERNAL and BROWSER_INTERNAL are
		 * the values it can hold.
		 */
		public static final String BROWSER_OPTION = "jetbrains.teamcity.browser"; // NON-NLS-1$
		public static final String BROWSER_DEFAULT = "default"; // NON-NLS-1$
		public static final String BROWSER_EXTERNAL = "external"; // NON-NLS-1$
		public static final String BROWSER_INTERNAL = "internal"; // NON-NLS-1$

		/**
		 * Keys for remote-run agent decoration, and for an external program with its parameter
		 * string.
		 */
		public static final String REMOTE_RUN_AGENT_DECORATION_PATTERN = "remote_run_agent_decoration_pattern"; // NON-NLS-1$
		public static final String REMOTE_RUN_AGENT_DECORATION_COLOR_AND_FONT = "remote_run_agent_decoration_color_and_font"; // NON-NLS-1$
		public static final String REMOTE_RUN_PREFERENCES_USE_EXTERNAL_PROGRAM = "remote_run_use_external_program"; // NON-NLS-1$
		public static final String REMOTE_RUN_PREFERENCES_EXTERNAL_PROGRAM = "remote_run_external_program"; // NON-NLS-1$
		public static final String REMOTE_RUN_PREFERENCES_EXTERNAL_PROGRAM_PARAMETERS = "remote_run_external_program_parameters"; // NON-NLS-1$

		/**
		 * Remote-run and notification switches, each keyed by a fully qualified string.
		 */
		public static final String REMOTE_RUN_SYNCHRONIZE = "jetbrains.teamcity.remoterun.synchronize"; // NON-NLS-1$
		public static final String REMOTE_RUN_USE_GENERIC = "jetbrains.teamcity.remoterun.use.generic"; // NON-NLS-1$
		public static final String REMOTE_RUN_USE_COMMANDLINE = "jetbrains.teamcity.remoterun.use.commandline"; // NON-NLS-1$
		public static final String REMOTE_RUN_GENERIC_ENABLE_COMMIT = "jetbrains.teamcity.remoterun.use.generic.enable.commit"; // NON-NLS-1$
		public static final String SHELVE_CHANGED_ONLY = "jetbrains.teamcity.shelve.changed.only"; // NON-NLS-1$
		public static final String NOTIFICATION_ENABLED = "jetbrains.teamcity.notification.enablemed"; // NON-NLS-1$
		public static final String NOTIFICATION_AUTOHIDE_PUBLIC_BUILDS = "jetbrains.teamcity.notification.autohide.public.build"; // NON-NLS-1$
		public static final String NOTIFICATION_AUTOHIDE_PRIVATE_BUILDS = "jetbrains.teamcity.notification.autohide.private.build"; // NON-NLS-1$
		public static final String RESTORE_COMMECTION = "jetbrains.teamcity.connection.restore"; // NON-NLS-1$
		public static final String UPDATE_INTERVAL = "jetbrains.teamcity.update.interval"; // NON-NLS-1$
		public static final String FONTSANDCOLORS_FONT_AGENT = "jetbrains.teamcity.ui.fontsandcolors.font.agent"; // NON-NLS-1$
		public static final String FONTSANDCOLORS_COLOR_AGENT = "jetbrains.teamcity.ui.fontsandcolors.color.agent"; // NON-NLS-1$
		
		/**
		 * The plain-string forms of the ProjectProps CLTI_* and GIT_* keys; each value equals the
		 * local name of its QualifiedName counterpart.
		 */
		public static final String CLTI_ENABLE_PROJECTS_PROPS = "jetbrains.teamcity.vcs.clti.enable.projects.props"; // NON-NLS-1$
		public static final String GENERIC_DELETED = "jetbrains.teamcity.vcs.generic.deleted"; // NON-NLS-1$
		public static final String GENERIC_CONFLICT = "jetbrains.teamcity.vcs.generic.conflict"; // NON-NLS-1$
		public static final String GENERIC_MODIFIED = "jetbrains.teamcity.vcs.generic.modified"; // NON-NLS-1$
		public static final String GENERIC_NEW = "jetbrains.teamcity.vcs.generic.new"; // NON-NLS-1$
		public static final String GENERIC_COMMIT = "jetbrains.teamcity.vcs.generic.commit"; // NON-NLS-1$
		public static final String GENERIC_ADD = "jetbrains.teamcity.vcs.generic.add"; // NON-NLS-1$
		public static final String GENERIC_CONTENT = "jetbrains.teamcity.vcs.generic.fetchcontent"; //NON-NLS-1$
		
		public static final String GIT_ENABLE_REFS_SETTINGS = "jetbrains.teamcity.vcs.git.enable.refs.props"; // NON-NLS-1$
		public static final String GIT_ENABLE_PROJECTS_PROPS = "jetbrains.teamcity.vcs.git.enable.projects.props"; // NON-NLS-1$
		public static final String GIT_LOCAL_REF = "jetbrains.teamcity.vcs.git.localref"; // NON-NLS-1$
		public static final String GIT_REMOTE_REF = "jetbrains.teamcity.vcs.git.remoteref"; // NON-NLS-1$
		
		public static final String RR_REMOTE_RESOURCES_KEY = "jetbrains.teamcity.vcs.rr.remoteres"; // NON-NLS-1$
		
		public static final String NOTIFICATIONS_PENDING_MESSAGES = "jetbrains.teamcity.notification.pending.messages"; // NON-NLS-1$
		/**
		 * The same string is written as a literal in EclipseIDE's filter-summary methods, so both
		 * places must change together.
		 */
		public static final String TEAMCITY_DATE_RESTRICT_SCOPE = "jetbrains.teamcity.data.scope"; // NON-NLS-1$
	}

}
