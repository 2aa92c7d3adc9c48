/*
 * Resolves build configurations from the stored selection and, when the plug-in is logged in,
 * hands the IDE's queue a refresh-summary command whose execute sends one queue request per
 * configuration. setStructuredSelection must be called before run does anything, since it stores
 * the selection and sets enablement. Inside the command, every request goes in a single server
 * call. Refusals are reported on the UI thread, and then the base command's refresh runs.
 */
package jetbrains.teamcity.ui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import jetbrains.buildServer.AddToQueueRequest;
import jetbrains.buildServer.AddToQueueResult;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.RefreshSummaryCommand;
import jetbrains.buildServer.TeamCityState;
import jetbrains.buildServer.serverSide.TriggeredByBuilder;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.xmlrpc.RemoteCallException;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.InformationalDialog;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Puts a build of each selected build configuration (a configuration node of the watched projects view, or anything
 * that adapts to {@link BuildType}) on the server's queue, for the latest sources, and then refreshes the summary so
 * that the views show the builds. The server's reasons for refusing a configuration are shown in an error dialog.
 */
public class RunBuildAction extends Action {
    /**
     * Never null: it starts empty and setStructuredSelection replaces a null argument with the
     * empty selection, so getBuildTypes can iterate without a check.
     */
    private IStructuredSelection mySelection = StructuredSelection.EMPTY;

    public RunBuildAction() {
        super("Run Build", SharedImages.getImageDescriptorByPath("icons/common/run_build_action.png"));
        // Stays disabled until a selection that yields at least one build configuration arrives.
        setEnabled(false);
    }

    public void setStructuredSelection(IStructuredSelection selection) {
        mySelection = selection != null ? selection : StructuredSelection.EMPTY;
        // Enablement follows the resolved configurations, not the selection size, so a selection
        // of three elements that are neither nodes nor adaptable leaves the action disabled.
        setEnabled(!getBuildTypes().isEmpty());
    }

    private Collection<BuildType> getBuildTypes() {
        // A linked set keeps the selection order and drops equal BuildType objects, so a
        // configuration selected twice is queued once.
        LinkedHashSet<BuildType> types = new LinkedHashSet<BuildType>();
        for (Object element : mySelection.toArray()) {
            // Tree nodes are unwrapped directly and other elements go through the platform adapter
            // lookup. Elements that give no BuildType are skipped by the null check.
            BuildType type = element instanceof ProjectTreeBuildTypeNode
                    ? ((ProjectTreeBuildTypeNode) element).getBuildType()
                    : Adapters.adapt(element, BuildType.class);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    @Override
    public void run() {
        final Collection<BuildType> types = getBuildTypes();
        final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
        // With nothing resolved, no snapshot, or any state other than LOGGED_IN, run returns
        // without a message.
        if (types.isEmpty() || snapshot == null || snapshot.getState() != TeamCityState.LOGGED_IN) {
            return;
        }
        // types and snapshot are final so the anonymous command can read them later, when the
        // queue executes it.
        Activator.getDefault().getIDE().addToQueue(new RefreshSummaryCommand(snapshot) {
            @Override
            public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException {
                List<AddToQueueRequest> requests = new ArrayList<AddToQueueRequest>(types.size());
                for (BuildType type : types) {
                    requests.add(new AddToQueueRequest(type.getBuildTypeId(), -1));
                }
                // The trigger text carries the current user and the running product's name. It
                // falls back to "Eclipse" when the platform defines no product.
                TriggeredByBuilder triggeredBy = new TriggeredByBuilder(snapshot.getUser());
                IProduct product = Platform.getProduct();
                triggeredBy.addParameter("IDEPlugin", product != null ? product.getName() : "Eclipse");
                // The result can report failures for some configurations while others were queued.
                // An exception from this call propagates, and the summary refresh below is then
                // skipped.
                final AddToQueueResult result = getServer().getServerFacade().addToQueue(requests, triggeredBy.toString());
                if (result.hasFailures()) {
                    // The dialog is opened through execUI because this command is not assumed to
                    // run on the UI thread. result and types are final for this closure.
                    UIUtil.execUI(new Runnable() {
                        public void run() {
                            InformationalDialog.openError(UIUtil.getWorkbenchShell(), getText(), null,
                                    Util.createStatus(IStatus.ERROR, result.formatReasons(types)), null);
                        }
                    }, true);
                }
                // This runs even when some configurations were refused, so the refresh still shows
                // the builds that were accepted.
                super.execute();
            }
        });
    }
}
