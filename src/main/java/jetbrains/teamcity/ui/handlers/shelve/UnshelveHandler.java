/*
 * Merges the active menu selection and the menu's editor input into one structured selection, sets
 * it on a new ShelveUnshelveAction and runs the action. The selection is set first because run is
 * the only other call made.
 */
package jetbrains.teamcity.ui.handlers.shelve;

import jetbrains.teamcity.ui.actions.ShelveUnshelveAction;
import jetbrains.teamcity.ui.util.CompositeStructuredSelection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class UnshelveHandler extends AbstractHandler implements IHandler {
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    ShelveUnshelveAction action = new ShelveUnshelveAction();
    action.setSelection(new CompositeStructuredSelection(new ISelection[]{HandlerUtil.getActiveMenuSelection(event), HandlerUtil.getActiveMenuEditorInput(event)}));
    action.run();
    return null;
  }
}
