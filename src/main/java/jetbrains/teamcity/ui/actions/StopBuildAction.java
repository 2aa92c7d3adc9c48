/*
 * Tool action that cancels a running build on the TeamCity server. setBuildNode stores the build
 * and enables the action only for an unfinished, not yet canceled build that the user may cancel.
 * run queues a command that asks the server facade to stop the build with a localized reason and
 * then performs the inherited summary refresh.
 */
package jetbrains.teamcity.ui.actions;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.RefreshSummaryCommand;
import jetbrains.buildServer.RunningBuild;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.serverSide.auth.Permission;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.users.UserData;
import jetbrains.buildServer.xmlrpc.RemoteCallException;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;

import org.eclipse.jface.action.Action;
import org.jetbrains.annotations.Nullable;

public class StopBuildAction extends Action {
    private Build myBuild;
    public StopBuildAction() {
        super(Messages.getString("StopBuildAction.name"), SharedImages.getImageDescriptorByPath("icons/common/stop_build_action.png"));
    }

    public void setBuildNode(@Nullable Build build){
        myBuild = build;
        // The null test comes first so that hasPermissions, which reads myBuild's project id,
        // never sees null.
        setEnabled(myBuild != null && !myBuild.isFinished() && hasPermissions()&& myBuild.getCanceledInfo() == null);
    }

    private boolean hasPermissions() {
        UserData user = Activator.getDefault().getSnapshot().getUser();
        // When the snapshot has no user, the build counts as cancelable; otherwise the
        // CANCEL_BUILD permission on the build's project decides.
        return user == null || user.isPermissionGrantedForProject(myBuild.getProjectId(), Permission.CANCEL_BUILD);
    }

    @Override
    public void run() {
        // Captured in a local so a later setBuildNode call cannot change which build the queued
        // command stops.
        final Build build = myBuild;
        Activator.getDefault().getIDE().addToQueue(new RefreshSummaryCommand(Activator.getDefault().getSnapshot()) {

            @Override
            public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException {
                RemoteBuildServerFacade facade = getServer().getServerFacade();
                User user = Activator.getDefault().getSnapshot().getUser();
                // The cast relies on the enabling rule, which admits only unfinished builds;
                // super.execute runs after the stop so the refreshed summary includes it.
                facade.stopBuild((RunningBuild) build, user, Messages.getString("StopBuildAction.reason"));
                super.execute();
            }
        });
    }
}
