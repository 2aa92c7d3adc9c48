/*
 * Updates the installed TeamCity features through the p2 UI API that takes a Policy and URIs. It
 * first finds units in the profile chosen by the default Policy's profile chooser. It then removes
 * the metadata repositories, registers the TeamCity update site, and runs an UpdateAction over the
 * found units with its selection page skipped. Removed repositories are re-added from the
 * validatePlan override and again in a finally block, and any exception is logged to the plug-in
 * log.
 */
package jetbrains.teamcity.ui.actions;

import java.net.URI;
import java.net.URISyntaxException;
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
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.provisional.p2.director.ProvisioningPlan;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.ui.actions.UpdateAction;
import org.eclipse.equinox.internal.provisional.p2.ui.model.ProfileElement;
import org.eclipse.equinox.internal.provisional.p2.ui.operations.ProvisioningUtil;
import org.eclipse.equinox.internal.provisional.p2.ui.policy.Policy;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.jetbrains.annotations.NotNull;

public class UpdatePluginAction_v35 extends Action {

  /**
   * Flag for getMetadataRepositories; its result is the set that is removed and later re-added.
   */
  private final static int ALL_REPOSITORIES_FLAG = 0;


  @Override
  public void run() {
    log("Starting update");
    BusyIndicator.showWhile(UIUtil.getWorkbenchShell().getDisplay(), new Runnable() {

      public void run() {
        try {
          final List<IInstallableUnit> teamCityUnits = findTeamCityUnits();
          // An empty list skips all repository changes and only logs.
          if (!teamCityUnits.isEmpty()){
            log(String.format("Founded TeamCity Plugin installable units (%s)", teamCityUnits));
            // the discarded repositories are restored once the plan is validated, at the latest when the update ends
            final Collection<URI> allRepo = discardRepositories();
            try {
              // Runs after the discard, so the TeamCity site is not in allRepo and stays
              // registered after restoration. The returned URI is not used.
              registerUpdateRepository();

              // Resolved the same way as in findTeamCityUnits, so the update is planned against
              // the profile the units were read from.
              final String profileId = Policy.getDefault().getProfileChooser().getProfileId(UIUtil.getWorkbenchShell());
              final UpdateAction updateAction = new UpdateAction(Policy.getDefault(), new SelectionProviderAdapter() {
                public ISelection getSelection() {
                  return new StructuredSelection(teamCityUnits);
                }
              }, profileId, true) {
                // If super.validatePlan throws, result stays true and no restore happens here. A
                // failure in restoreRepositories keeps super's result. Exceptions are only logged.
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
              updateAction.setSkipSelectionPage(true);

              updateAction.run();
            } finally {
              // Restores even when run throws or validatePlan is not reached; otherwise each URI
              // is added a second time.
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

  private URI registerUpdateRepository() throws CoreException, URISyntaxException {
    // The raw server URL is passed straight to getUpdateSite; failures surface as
    // URISyntaxException or CoreException.
    URI updateSite = Util.getUpdateSite(Activator.getDefault().getIDE().getServerURL());
    ProvisioningUtil.addMetadataRepository(updateSite, true);
    ProvisioningUtil.addArtifactRepository(updateSite, true);
    ProvisioningUtil.loadMetadataRepository(updateSite, new NullProgressMonitor());
    ProvisioningUtil.loadArtifactRepository(updateSite, new NullProgressMonitor());
    log(String.format("%s registered as Update Site for the Plugin", updateSite));
    return updateSite;
  }

  private List<IInstallableUnit> findTeamCityUnits() throws Exception {
    final List<IInstallableUnit> founded = new ArrayList<IInstallableUnit>(2);

    String profileId = Policy.getDefault().getProfileChooser().getProfileId(UIUtil.getWorkbenchShell());
    // A ProfileElement with no parent stands for the whole profile. Its children that adapt to
    // IInstallableUnit are checked, and children that are not IAdaptable or that adapt to null are
    // skipped.
    ProfileElement root = new ProfileElement(null, profileId);
    Object[] children = root.getChildren(root);
    for (Object child : children)
      if (child instanceof IAdaptable){
        IInstallableUnit unit = ((IAdaptable)child).getAdapter(IInstallableUnit.class);
        if (unit != null){
          if (unit.getId().startsWith("jetbrains.teamcity.feature")){
            founded.add(unit);
          }
        }
      }
    return founded;
  }

  private Collection<URI> discardRepositories() throws CoreException {
    // Kept as an array so the same URIs can be returned for restoring after removal.
    URI[] allRepo = ProvisioningUtil.getMetadataRepositories(ALL_REPOSITORIES_FLAG);
    for (URI repo : allRepo) {
      ProvisioningUtil.removeMetadataRepository(repo);
    }
    log(String.format("%d repos discarded", allRepo.length));
    return Arrays.asList(allRepo);
  }

  private void restoreRepositories(@NotNull final Collection<URI> repos) throws CoreException {
    for (URI repo : repos) {
      ProvisioningUtil.addMetadataRepository(repo, true);
    }
    log(String.format("%d repos restored", repos.size()));
  }
}
