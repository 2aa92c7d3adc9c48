/*
 * Updates the installed TeamCity features through the older p2 UI API. On run, under a busy
 * cursor, it collects every installable unit of the running profile whose id starts with
 * "jetbrains.teamcity.feature". It then removes the metadata repositories returned by
 * discardRepositories, registers the update site derived from the TeamCity server URL, and runs a
 * p2 UpdateAction whose selection is exactly those units. The removed list is kept in allRepo and
 * passed to restoreRepositories both from the validatePlan override and from a finally block. Any
 * exception along the way is written to the plug-in log as a status.
 */
package jetbrains.teamcity.ui.actions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.util.SelectionProviderAdapter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.sdk.ProvSDKUIActivator;
import org.eclipse.equinox.internal.provisional.p2.director.ProvisioningPlan;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.query.Collector;
import org.eclipse.equinox.internal.provisional.p2.query.Query;
import org.eclipse.equinox.internal.provisional.p2.ui.IProfileChooser;
import org.eclipse.equinox.internal.provisional.p2.ui.actions.UpdateAction;
import org.eclipse.equinox.internal.provisional.p2.ui.operations.ProvisioningUtil;
import org.eclipse.equinox.internal.provisional.p2.ui.sdk.ProvPolicies;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class UpdatePluginAction_v34 extends Action {

  /**
   * Flag handed to getMetadataRepositories; whatever that call returns is the set that is both
   * removed and later re-added.
   */
  private final static int ALL_REPOSITORIES_FLAG = 0;


  @Override
  public void run() {
    log("Starting update");
    // showWhile runs the runnable synchronously on the calling thread with a busy cursor on the
    // workbench display, so the whole update, including the UpdateAction's own UI, happens inside
    // it.
    BusyIndicator.showWhile(UIUtil.getWorkbenchShell().getDisplay(), new Runnable() {

      public void run() {
        try {
          final List<IInstallableUnit> teamCityUnits = findTeamCityUnits();
          // With no matching units, nothing is discarded or registered and only a log line is
          // written.
          if (!teamCityUnits.isEmpty()){
            log(String.format("Founded TeamCity Plugin installable units (%s)", teamCityUnits));
            // the discarded repositories are restored once the plan is validated, at the latest when the update ends
            final Collection<URL> allRepo = discardRepositories();
            try {
              // Called after discardRepositories, so the TeamCity site is not in allRepo: it is
              // added after the removal, and restoreRepositories never removes it. The returned
              // URL is not used.
              registerUpdateRepository();

              final String profileId = ProvSDKUIActivator.getSelfProfileId();
              final Shell workbenchShell = UIUtil.getWorkbenchShell();
              // The selection provider ignores any real selection and always offers the found
              // units, so the update targets only those.
              final UpdateAction updateAction = new UpdateAction(new SelectionProviderAdapter() {
                                                                   public ISelection getSelection() {
                                                                     return new StructuredSelection(teamCityUnits);
                                                                   }
                                                                 },
                                                                 profileId, new IProfileChooser() {
                public String getProfileId(Shell shell) {
                  return "_SELF_";
                }

                public String getLabel() {
                  return "Dummy ProfileChooser";
                }
              }, ProvPolicies.getDefault(), workbenchShell) {
                  // If super.validatePlan throws, result stays true and the restore is skipped
                  // here. If only restoreRepositories throws, super's result is kept. Either
                  // exception is logged, not propagated.
                  @Override
                  protected boolean validatePlan(ProvisioningPlan plan) {
                    boolean result = true;
                    try {
                      result = super.validatePlan(plan);

                      restoreRepositories(allRepo);
                    } catch (Exception e) {
                      log(e);
                    }
                    return result;
                  }
                };

              // The finally block restores again, so repositories come back even if run throws or
              // validatePlan is never reached. When validatePlan did restore, each URL is added a
              // second time.
              updateAction.run();
            } finally {
              restoreRepositories(allRepo);
            }
          }else {
            log(String.format("TeamCity Plugin installable units not found, nothing to update"));
          }
        } catch (Exception e) {
          Activator.getDefault().getLog().log(Util.createStatus(e));
        }
      }
    });
  }


  private static void log(String message) {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/updater", message);
  }

  private static void log(Throwable e) {
    Debug.getInstance().log("jetbrains.teamcity.core/debug/updater", e);
  }

  @NotNull
  private URL registerUpdateRepository() throws CoreException, MalformedURLException {
    // The server URL is normalized before the update site URL is derived; a malformed result
    // throws MalformedURLException to the caller.
    URL updateSite = Util.getUpdateSiteURL(Util.normalizeUrl(Activator.getDefault().getIDE().getServerURL()));
    ProvisioningUtil.addMetadataRepository(updateSite);
    ProvisioningUtil.addArtifactRepository(updateSite);
    ProvisioningUtil.loadMetadataRepository(updateSite, new NullProgressMonitor());
    ProvisioningUtil.loadArtifactRepository(updateSite, new NullProgressMonitor());
    log(String.format("%s registered as Update Site for the Plugin", updateSite));
    return updateSite;
  }

  @NotNull
  private List<IInstallableUnit> findTeamCityUnits() throws Exception {
    final List<IInstallableUnit> founded = new ArrayList<IInstallableUnit>(2);

    IProfile profile = ProvisioningUtil.getProfile(ProvSDKUIActivator.getSelfProfileId());

    // MatchAnyQuery accepts every candidate, so the collector receives all units in the profile
    // and the loop below does the filtering.
    Collection units = profile.query(new MatchAnyQuery(), new Collector(), new NullProgressMonitor()).toCollection();

    for (Object o : units) {
      if (o instanceof IInstallableUnit) {
        IInstallableUnit unit = (IInstallableUnit)o;
        // A prefix match, so an id such as "jetbrains.teamcity.feature.group" is taken as well as
        // the bare prefix.
        if (unit.getId().startsWith("jetbrains.teamcity.feature")) {
          founded.add(unit);
        }
      }
    }
    return founded;
  }

  @NotNull
  private Collection<URL> discardRepositories() throws CoreException {
    // Captured before removal so the same URLs can be re-added; Arrays.asList gives a fixed-size
    // list backed by the returned array.
    Collection<URL> allRepo = Arrays.asList(ProvisioningUtil.getMetadataRepositories(ALL_REPOSITORIES_FLAG));
    for (URL repo : allRepo) {
      ProvisioningUtil.removeMetadataRepository(repo, new NullProgressMonitor());
    }
    log(String.format("%d repos discarded", allRepo.size()));
    return allRepo;
  }

  /**
   * Only metadata repositories are re-added, matching discardRepositories, which removes only
   * metadata repositories.
   */
  private void restoreRepositories(@NotNull final Collection<URL> repos) throws CoreException {
    for (URL repo : repos) {
      ProvisioningUtil.addMetadataRepository(repo);
    }
    log(String.format("%d repos restored", repos.size()));
  }

  private static class MatchAnyQuery extends Query {
    public boolean isMatch(Object candidate) {
      return true;
    }
  }
}
