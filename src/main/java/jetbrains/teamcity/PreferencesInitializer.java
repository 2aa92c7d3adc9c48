/*
 * Supplies the plugin's default preference values in the Activator's preference store; setDefault
 * values apply only where the user has stored no value of their own.
 */
package jetbrains.teamcity;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferencesInitializer extends AbstractPreferenceInitializer {

	/*
	 * @see AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		//teamcity section
		store.setDefault("url.0", "http://localhost:8111/");
		// The user name defaults to empty, so it must be entered before connecting.
		store.setDefault("userName.0", "");

		store.setDefault("jetbrains.teamcity.browser", "external");

		// The braced tokens, such as {agent_name} here and {file_name} below, are stored as
		// literal template text.
		store.setDefault("remote_run_agent_decoration_pattern", "[Agent: {agent_name}]");
		store.setDefault("remote_run_agent_decoration_color_and_font", true);
		store.setDefault("remote_run_use_external_program", false);
		store.setDefault("remote_run_external_program", "cvs");
		store.setDefault("remote_run_external_program_parameters", "commit {file_name}");

		store.setDefault("jetbrains.teamcity.notification.enablemed", true);
		store.setDefault("jetbrains.teamcity.notification.autohide.public.build", true);
		store.setDefault("jetbrains.teamcity.notification.autohide.private.build", false);

		store.setDefault("jetbrains.teamcity.remoterun.synchronize", true);
		store.setDefault("jetbrains.teamcity.remoterun.use.generic", true);
		store.setDefault("jetbrains.teamcity.remoterun.use.commandline", false);
		store.setDefault("jetbrains.teamcity.remoterun.use.generic.enable.commit", true);

		store.setDefault("jetbrains.teamcity.connection.restore", true);
		// The update interval defaults to 10; the unit is set by whatever code reads this key.
		store.setDefault("jetbrains.teamcity.update.interval", 10);

		store.setDefault("jetbrains.teamcity.shelve.changed.only", true);

		//generic VCS
		store.setDefault("jetbrains.teamcity.vcs.generic.deleted", "svn status | awk '$1~/[!D]/ {print ($2)}'");
		// Each generic default lists files by piping svn status through awk, matching the status
		// column: deleted takes ! or D, conflict takes C, modified takes M or A, and new takes ?.
		store.setDefault("jetbrains.teamcity.vcs.generic.conflict", "svn status | awk '$1~/C/ {print ($2)}'");
		store.setDefault("jetbrains.teamcity.vcs.generic.modified", "svn status | awk '$1~/[MA]/ {print ($2)}'");
		store.setDefault("jetbrains.teamcity.vcs.generic.new", "svn status | awk '$1~/[?]/ {print ($2)}'");
		store.setDefault("jetbrains.teamcity.vcs.generic.add", "svn add -q --targets {file_list}");
		store.setDefault("jetbrains.teamcity.vcs.generic.commit", "svn commit -q -m {commit_message} --targets {file_list}");
		store.setDefault("jetbrains.teamcity.vcs.generic.fetchcontent", "svn cat -r BASE");


		//GIT
		store.setDefault("jetbrains.teamcity.vcs.git.enable.refs.props", false);
		// The local and remote refs default to the master branch and its origin tracking ref,
		// while the refs flag above defaults to false.
		store.setDefault("jetbrains.teamcity.vcs.git.localref", "refs/heads/master");
		store.setDefault("jetbrains.teamcity.vcs.git.remoteref", "refs/remotes/origin/master");

	}
}
