/*
 * Wraps only the current selection, not the context menu variables, in a composite structured
 * selection. It sets that on a new RunBuildAction and runs the action.
 */
package jetbrains.teamcity.ui.handlers;

import jetbrains.teamcity.ui.actions.RunBuildAction;
import jetbrains.teamcity.ui.util.CompositeStructuredSelection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class RunBuildHandler extends AbstractHandler {
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    RunBuildAction action = new RunBuildAction();
    action.setStructuredSelection(new CompositeStructuredSelection(new ISelection[]{HandlerUtil.getCurrentSelection(event)}));
    action.run();
    return null;
  }
}
