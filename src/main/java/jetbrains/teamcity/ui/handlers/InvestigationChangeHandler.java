/*
 * Applies an investigation change to the work items the user selected. execute merges the context
 * menu selection, the menu's editor input and the current selection into one structured selection.
 * getSelectedItems turns each element into an IWorkItem through getWorkitem and drops the rest.
 * The result goes with the fixed action type to a new InvestigationAction, which runs at once.
 * Each of the three nested subclasses supplies one action type.
 */
package jetbrains.teamcity.ui.handlers;

import java.util.HashSet;

import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.ui.actions.InvestigationAction;
import jetbrains.teamcity.ui.util.CompositeStructuredSelection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class InvestigationChangeHandler extends AbstractHandler {
  private final InvestigationAction.ActionType myActionType;

  /**
   * Private, so only the nested subclasses below can extend this class; each one gives the command
   * framework a no-argument constructor bound to a single action type.
   */
  private InvestigationChangeHandler(final InvestigationAction.ActionType actionType) {
    myActionType = actionType;
  }

  public Object execute(final ExecutionEvent event) throws ExecutionException {
    CompositeStructuredSelection selection = new CompositeStructuredSelection(new ISelection[]{
      HandlerUtil.getActiveMenuSelection(event),
      HandlerUtil.getActiveMenuEditorInput(event),
      HandlerUtil.getCurrentSelection(event)});
    InvestigationAction action = new InvestigationAction(myActionType, getSelectedItems(selection));
    action.run();
    return null;
  }

  protected IWorkItem[] getSelectedItems(final IStructuredSelection selection) {
    // A set, so an item reached from more than one selection source is passed on once; the array
    // order follows the set, not the selection.
    HashSet<IWorkItem> out = new HashSet<IWorkItem>();
    for(Object selected : selection.toArray()) {
      IWorkItem workitem = getWorkitem(selected);
      if(workitem != null) {
        out.add(workitem);
      }
    }
    return out.toArray(new IWorkItem[out.size()]);
  }

  protected IWorkItem getWorkitem(final Object selected) {
    if(selected instanceof IWorkItem) {
      return (IWorkItem) selected;
    } else if(selected instanceof IAdaptable) {
      Object adapter = ((IAdaptable)selected).getAdapter(IWorkItem.class);
      if(adapter != null) return (IWorkItem) adapter;
    } else {
      Object adapter = Platform.getAdapterManager().getAdapter(selected, IWorkItem.class);
      if(adapter != null) return (IWorkItem) adapter;
    }
    return null;
  }

  public static class Fix extends InvestigationChangeHandler {
    public Fix() {
      super(InvestigationAction.ActionType.CLOSE);
    }
  }

  public static class Take extends InvestigationChangeHandler {
    public Take() {
      super(InvestigationAction.ActionType.ASSIGN);
    }
  }

  public static class GiveUp extends InvestigationChangeHandler {
    public GiveUp() {
      super(InvestigationAction.ActionType.GIVEUP);
    }
  }
}
