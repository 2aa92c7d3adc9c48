/*
 * A menu action that logs in to the server or out of it, depending on the current session state,
 * with a label naming which of the two it will do.
 */
package jetbrains.teamcity.ui;

import java.text.MessageFormat;

import jetbrains.buildServer.TeamCityState;
import jetbrains.teamcity.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class LoginAction extends Action {
    public LoginAction() {
        super(Messages.getString("LoginAction.action.name"));
    }

    public boolean isEnabled() {
        final TeamCityState state = Activator.getDefault().getSnapshot().getState();
        // Disabled only while a login is under way.
        return TeamCityState.LOGGING_IN != state;
    }


    public void setState(final TeamCityState state) {
        // Label changes run on the UI thread; both the logged-in and logging-in states show the
        // logout text with the trimmed server URL.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if (state == TeamCityState.LOGGED_IN || state == TeamCityState.LOGGING_IN) {
                    setText(MessageFormat.format(Messages.getString("LoginAction.logout.text"), Activator.getDefault().getIDE().getServerURL().trim()));
                } else {
                    setText(Messages.getString("LoginAction.login.text"));
                }
            }
        });
    }

    public void run() {
        final TeamCityState state = Activator.getDefault().getSnapshot().getState();
        // Any state but LOGGED_IN starts a manual login; when logged in, it logs out and saves
        // null login settings.
        if (state != TeamCityState.LOGGED_IN) {
            Activator.getDefault().getIDE().invokeManualLogin(null);
        } else {
            Activator.getDefault().getSnapshot().logout();
            Activator.getDefault().saveLoginSettings(null);
        }
    }
}
