/*
 * Makes the synchronize page show the active change sets of one shared manager and turns them on
 * by default for every page configuration. Creating and renaming a set both go through one name
 * dialog. The dialog validates each name against the manager's current sets, and a cancelled
 * dialog leaves everything unchanged.
 */
package jetbrains.teamcity.vcs.ui;

import jetbrains.teamcity.Constants;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.ui.synchronize.ChangeSetCapability;
import org.eclipse.team.ui.synchronize.ISynchronizePageConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * The change sets of the local changes view: the active sets of the workspace manager
 * ({@link jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager}), shown by default. New sets and renames ask for a
 * name that no other set has.
 */
@SuppressWarnings("restriction")
public class TCChangeSetCapability extends ChangeSetCapability {
  /**
   * The manager whose sets names are checked against and to which newly created sets are added.
   */
  private final ActiveChangeSetManager myManager;

  public TCChangeSetCapability(@NotNull ActiveChangeSetManager manager) {
    myManager = manager;
  }

  @Override
  public boolean supportsActiveChangeSets() {
    return true;
  }

  @Override
  public ActiveChangeSetManager getActiveChangeSetManager() {
    return myManager;
  }

  @Override
  public boolean enableActiveChangeSetsFor(ISynchronizePageConfiguration configuration) {
    return true;
  }

  @Override
  public boolean enableChangeSetsByDefault() {
    return true;
  }

  @Override
  public ActiveChangeSet createChangeSet(ISynchronizePageConfiguration configuration, IDiff[] diffs) {
    String name = askName(configuration, null);
    // A cancelled dialog yields null, so no set is created.
    if (name == null) {
      return null;
    }
    // The set is built with the selected diffs and then registered with add, so that it appears
    // among the manager's sets.
    ActiveChangeSet set = myManager.createSet(name, diffs);
    myManager.add(set);
    return set;
  }

  @Override
  public void editChangeSet(ISynchronizePageConfiguration configuration, ActiveChangeSet set) {
    String name = askName(configuration, set);
    if (name != null) {
      // A rename changes the title of the set itself, and a cancelled dialog leaves it untouched.
      set.setTitle(name);
    }
  }

  private String askName(ISynchronizePageConfiguration configuration, final ActiveChangeSet set) {
    // When a set is edited, the field is prefilled with its current name; a new set starts with an
    // empty field.
    InputDialog dialog = new InputDialog(configuration.getSite().getShell(), "Change Set", "Name of the change set:", //$NON-NLS-1$ //$NON-NLS-2$
        set != null ? set.getName() : "", new IInputValidator() { //$NON-NLS-1$
          public String isValid(String text) {
            String name = text.trim();
            // Names are checked after trimming: blank text and the reserved default change set
            // name are refused, so "  " gives "Enter a name".
            if (name.length() == 0 || Constants.DEFAULT_CHANGESET.equals(name)) {
              return "Enter a name"; //$NON-NLS-1$
            }
            for (ChangeSet other : myManager.getSets()) {
              // The set being edited is skipped by identity, so keeping its own name passes; the
              // comparison is case-sensitive, so "Fix" and "fix" can coexist.
              if (other != set && name.equals(other.getName())) {
                return "A change set of that name exists"; //$NON-NLS-1$
              }
            }
            return null;
          }
        });
    // The value is trimmed the same way as the validated text, so the name that is stored is the
    // one that passed the checks.
    return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
  }
}
