/*
 * Deletes the selected shelved resources from their change sets after a yes/no confirmation, and
 * removes any change set that has no members left.
 */
package jetbrains.teamcity.ui.actions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedResource;
import jetbrains.teamcity.ui.UIUtil;

import org.eclipse.jface.dialogs.MessageDialog;

public class ShelveDeleteAction extends ShelveAbstractAction {

  @Override
  public void run() {
    if (null == getSelection() || getSelection().isEmpty()) {
      return;
    }//if

    // Maps each selected change set to the shelved resources chosen from it.
    Set<Map.Entry<IShelvedChangeSet, Collection<IShelvedResource>>> scope = createActionScope().entrySet();
    boolean isDelete = MessageDialog.openQuestion(UIUtil.getWorkbenchShell(), "Confirm delete", String.format("Are you sure you want to delete changesets?"));
    if (isDelete) {
      try {
        for (Map.Entry<IShelvedChangeSet, Collection<IShelvedResource>> entry : scope) {
          IShelvedChangeSet changeSet = entry.getKey();

          changeSet.remove(entry.getValue());
          // A set emptied by this deletion is removed as a whole.
          if (changeSet.members().isEmpty()) {
            changeSet.remove();
          }
        }//for
      } catch (Exception e) {
        // The first failure ends the loop; sets handled before it stay deleted, and the error is
        // only logged.
        Activator.getDefault().getLog().log(Util.createStatus(e));
      }


    }//if
  }
}
