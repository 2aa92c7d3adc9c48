/*
 * Offers an action that opens the Eclipse apply-patch wizard for a patch held in an IStorage.
 * Before the wizard opens, the patch text is scanned for "Index: " lines to collect the paths it
 * names. The compare configuration lets the user edit the left side and shows pseudo-conflicts and
 * the outline view.
 */
package jetbrains.teamcity.ui.actions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Pattern;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.patch.ApplyPatchOperation;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;

public class ApplyPatchAction extends Action {

  private final IStorage myPatch;

  public ApplyPatchAction(IStorage patch) {
    super("Apply patch...");
    myPatch = patch;
  }

  /**
   * Extracts the distinct paths named by "Index: " header lines of a patch; indexes() stays null
   * until parse has run.
   */
  private class PatchParser {
    private String[] indexes;

    PatchParser parse(final InputStream source) throws CoreException {
      try {
        Pattern indexPattern = Pattern.compile("Index: ");
        HashSet<String> out = new HashSet<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(source));
        String line;
        while ((line = reader.readLine()) != null) {
          // lookingAt anchors the match at the start of the line, so "Index: " appearing later in
          // a line is ignored.
          if (indexPattern.matcher(line).lookingAt()) {
            // Drops the prefix and trims the rest, so "Index: src/A.java " yields "src/A.java";
            // the HashSet keeps one copy of each path and does not keep file order.
            out.add(line.substring(indexPattern.pattern().length(), line.length()).trim());
          }
        }
        indexes = out.toArray(new String[out.size()]);
      } catch (Exception e) {
        // Any read failure is wrapped in a CoreException; the finally block closes the source
        // stream either way.
        throw new CoreException(Util.createStatus(e));
      } finally {
        FileUtil.close(source);
      }
      return this;
    }

    String[] indexes() {
      return indexes;
    }
  }

  @Override
  public void run() {
    try {
      HashSet<IResource> resourceToPatch = new HashSet<IResource>();
      for (String index : new PatchParser().parse(myPatch.getContents()).indexes()) {
        IPath target = Path.fromPortableString(index);
        IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(target);
        if (member == null) {
          member = findInProjects(target);
          if (member != null) {
            resourceToPatch.add(member);
          } else {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("%s: Could not find member for %s", this.getClass().getSimpleName(), target));
          }
        }
      }
      CompareConfiguration configuration = new CompareConfiguration();
      // The left side is made editable so the user can change the workspace side in the wizard.
      configuration.setLeftEditable(true);
      configuration.setProperty(CompareConfiguration.SHOW_PSEUDO_CONFLICTS, true);
      configuration.setProperty(CompareConfiguration.USE_OUTLINE_VIEW, true);
      ApplyPatchOperation op = new ApplyPatchOperation(null, myPatch, null, configuration) {
      };
      op.openWizard();
    } catch (Exception e) {
      // Failures in parsing or opening the wizard are only logged, and super.run() is still called
      // afterwards.
      Activator.getDefault().getLog().log(Util.createStatus(e));
    }
    super.run();
  }

  /**
   * Returns the member of the first workspace project that resolves the path relative to itself,
   * or null if none does.
   */
  private static IResource findInProjects(IPath target) {
    for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      IResource member = prj.findMember(target);
      if (member != null) {
        return member;
      }
    }
    return null;
  }
}
