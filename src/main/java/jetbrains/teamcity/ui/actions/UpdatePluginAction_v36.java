/*
 * Updates the installed TeamCity features with the p2 operations API in a background Job. The job
 * finds feature groups in the running profile whose ids start with the TeamCity prefix and builds
 * an UpdateOperation limited to the TeamCity server's update site. It resolves that operation and,
 * if resolution succeeds, performs the plan through the p2 engine. Success schedules a job that
 * lists the applied updates and offers a restart; failures are logged and schedule an error
 * dialog. p2 services are looked up through the provisioning agent registered in the bundle
 * context, and dialogs are posted to the display thread with asyncExec.
 */
package jetbrains.teamcity.ui.actions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class UpdatePluginAction_v36 extends Action {

  /**
   * Property read from each replacement unit to name it in the success message.
   */
  private static final String ECLIPSE_EQUINOX_P2_FEATURE_PROP_NAME = "org.eclipse.equinox.p2.name";
  private static final String JETBRAINS_TEAMCITY_FEATURE_SELECTOR = "jetbrains.teamcity.feature";
  /**
   * Used as the job name and as the title of both dialogs.
   */
  private static final String UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME = "Update JetBrains TeamCity Integration for Eclipse";

  @Override
  public void run() {
    // The body runs on a worker thread, so dialogs are posted through error and ok rather than
    // opened here.
    Job job = new Job(UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
            final Collection<IInstallableUnit> allTeamCityFeatures = getExistingFeatures(monitor);
            log(String.format("TeamCity features found: %s", allTeamCityFeatures));
            URI teamcityRepoUri = Util.getUpdateSite(Activator.getDefault().getIDE().getServerURL());
            log(String.format("Using \'%s\' TeamCity Artifact Repository", teamcityRepoUri));

            // Only the TeamCity URI is passed as a repository, so updates for the found features
            // are looked for there alone.
            UpdateOperation op = ProvisioningUI.getDefaultUI().getUpdateOperation(allTeamCityFeatures, new URI[]{teamcityRepoUri});
            final IStatus resolve = op.resolveModal(monitor);
            log(String.format("Resolve Status: '%s'", resolve.getMessage()));
            // Outcomes: if resolve fails, the error dialog is scheduled and resolve is returned;
            // if perform fails, the error dialog is scheduled and install is returned; if both
            // succeed, the success dialog is scheduled and install is returned.
            if (resolve.isOK()) {
              final IStatus install = update(op.getProvisioningPlan(), monitor);
              log(String.format("Update Status: '%s'", install.getMessage()));
              if (install.isOK()) {
                ok(op, install);
                return install;

              } else {
                return error(op, install);
              }
            } else {
              // error returns its argument, so dropping its result and returning resolve below
              // gives the same status.
              error(op, resolve);
            }
            return resolve;
        } catch (Exception e) {
            // Exceptions become the job's result status; no error dialog is scheduled on this
            // path.
            return Util.createStatus(e);
        }
      }
    };

    // The progress service is fetched on the calling thread. showInDialog and schedule run later
    // on the UI thread, with the dialog registered before the job starts.
    final IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        progressService.showInDialog(null, job);
        job.schedule();
      }
    });

  }

  private static void log(String message) {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/updater", message);
  }

  private static void log(Throwable e) {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/updater", e);
  }

  /**
   * Logs the status at once, then schedules a short job whose only work is posting the error
   * dialog to the display thread. The status is returned unchanged so the caller can use it as the
   * job result.
   */
  private IStatus error(final UpdateOperation operation, final IStatus status) {
    Activator.getDefault().getLog().log(status);
    Job errorJob = new Job("Error reporting") {
      protected IStatus run(IProgressMonitor monitor) {
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            MessageDialog.openError(null, UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME, String.format("Update failed: %s", status.getMessage()));
          }
        });
        return Status.OK_STATUS;
      }
    };
    errorJob.schedule();
    return status;
  }

  private void ok(final UpdateOperation operation, final IStatus status) {
    Job reportJob = new Job("Update status reporting") {
      protected IStatus run(IProgressMonitor monitor) {
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            // The message is built on the UI thread from the operation's selected updates; one
            // update named X with version 1.2.0 adds the line " - X 1.2.0".
            StringBuilder message = new StringBuilder();
            message.append("Update succeed. The following update(s) applied:\n");
            Update[] selectedUpdates = operation.getSelectedUpdates();
            for (Update upd : selectedUpdates) {
              final Version newVersion = upd.replacement.getVersion();
              final String featureName = upd.replacement.getProperty(ECLIPSE_EQUINOX_P2_FEATURE_PROP_NAME);
              message.append(" - ").append(featureName).append(" ").append(newVersion).append("\n");
            }
            message.append("\nThe operation completion requires restarting the workbench.\nRestart now?");
            // The workbench restarts only if the user answers yes.
            if (MessageDialog.openQuestion(null, UPDATE_TEAM_CITY_INTEGRATION_UI_ACTION_NAME, message.toString())) {
              PlatformUI.getWorkbench().restart();
            }
          }
        });
        return Status.OK_STATUS;
      }
    };
    reportJob.schedule();
  }

  private IStatus update(final IProvisioningPlan plan, final IProgressMonitor monitor) {
    final BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
    // The engine is found through the provisioning agent, then performs the plan with the default
    // phase set, reporting to the job's monitor.
    final IEngine engine = (IEngine) getService(bundleContext, IEngine.SERVICE_NAME);
    return engine.perform(plan, PhaseSetFactory.createDefaultPhaseSet(), monitor);
  }

  @Nullable
  private static Object getService(@NotNull final BundleContext context, @NotNull final String name) {
    // Returns null when no provisioning agent is registered. The agent's reference is released in
    // the finally block whether or not the service lookup throws.
    ServiceReference reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
    if (reference == null)
      return null;

    final IProvisioningAgent result = getAgent(context);
    if (result == null)
      return null;

    try {
      return result.getService(name);
    } finally {
      context.ungetService(reference);
    }
  }

  @Nullable
  private static IProvisioningAgent getAgent(BundleContext context) {
    ServiceReference reference = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
    return reference == null ? null : (IProvisioningAgent) context.getService(reference);
  }

  @NotNull
  private static Collection<IInstallableUnit> getExistingFeatures(@NotNull IProgressMonitor monitor) throws CoreException {
    // The caller's monitor is started here and then handed to the profile query.
    monitor.beginTask("Looking for installed plugin", 100);

    final ArrayList<IInstallableUnit> out = new ArrayList<IInstallableUnit>();

    final IProfileRegistry profileRegistry = (IProfileRegistry) getService(Activator.getDefault().getBundle().getBundleContext(), IProfileRegistry.class.getName());
    // IProfileRegistry.SELF selects the profile of the running installation.
    final IProfile profile = profileRegistry.getProfile(IProfileRegistry.SELF);


    final IQueryResult<IInstallableUnit> queryResult = profile.query(QueryUtil.createIUAnyQuery(), monitor);
    Iterator<IInstallableUnit> iterator = queryResult.iterator();
    while (iterator.hasNext()) {
      IInstallableUnit iu = iterator.next();
      // Both conditions are required: a unit with the prefix that is not a group is left out.
      if (iu.getId().startsWith(JETBRAINS_TEAMCITY_FEATURE_SELECTOR) && QueryUtil.isGroup(iu))
        out.add(iu);
    }

    return out;
  }
}
