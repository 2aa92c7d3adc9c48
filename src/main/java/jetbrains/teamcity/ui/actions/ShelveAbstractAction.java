package jetbrains.teamcity.ui.actions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedResource;
import jetbrains.teamcity.vcs.ui.ShelveTreeViewControl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the shelf actions: keeps the selection they act on (shelved change sets, projects, folders and files).
 */
public abstract class ShelveAbstractAction extends Action implements IActionDelegate {

  /**
   * This is null until a selection is set. setSelection accepts null, and createActionScope then
   * returns an empty map.
   */
  @Nullable
  private IStructuredSelection mySelection;

  @Nullable
  protected IStructuredSelection getSelection() {
    return mySelection;
  }

  public void setSelection(@Nullable IStructuredSelection selection) {
    mySelection = selection;
  }

  public void selectionChanged(@Nullable IAction action, @Nullable ISelection selection) {
    // A selection that is not structured becomes EMPTY rather than null.
    setSelection(selection instanceof IStructuredSelection ? (IStructuredSelection) selection : StructuredSelection.EMPTY);
  }

  public void run(IAction action) {
    // The delegate entry point forwards to the Action's run, so both ways in share one
    // implementation.
    run();
  }

  @Override
  public abstract void run();

  /**
   * Groups the selected shelved resources by their change set. A selected change set brings all its members (an empty
   * change set maps to an empty collection); a selected project or folder brings the files under it.
   */
  @NotNull
  protected Map<IShelvedChangeSet, Collection<IShelvedResource>> createActionScope() {
    Map<IShelvedChangeSet, Collection<IShelvedResource>> scope = new HashMap<IShelvedChangeSet, Collection<IShelvedResource>>();
    if (mySelection == null) {
      return scope;
    }
    // Change sets are handled first, so a selected empty change set still gets its key.
    for (Object element : mySelection.toArray()) {
      if (element instanceof IShelvedChangeSet) {
        IShelvedChangeSet changeSet = (IShelvedChangeSet) element;
        getScope(scope, changeSet).addAll(changeSet.members());
      }
    }
    // The resources are kept in HashSets, so a file reached through its change set and through its
    // own selection is counted once.
    for (IShelvedResource resource : ShelveTreeViewControl.traverseSelection(mySelection)) {
      getScope(scope, resource.getChangeSet()).add(resource);
    }
    return scope;
  }

  @NotNull
  private static Collection<IShelvedResource> getScope(@NotNull Map<IShelvedChangeSet, Collection<IShelvedResource>> scope, @NotNull IShelvedChangeSet changeSet) {
    // Each change set's collection is created on first use.
    Collection<IShelvedResource> resources = scope.get(changeSet);
    if (resources == null) {
      resources = new HashSet<IShelvedResource>();
      scope.put(changeSet, resources);
    }
    return resources;
  }
}
