/*
 * Runs a new ViewPersonalMessagesAction each time the command executes. Nothing from the event or
 * the selection is passed to it, and the handler keeps no state of its own.
 */
package jetbrains.teamcity.ui.handlers;

import jetbrains.teamcity.ui.actions.ViewPersonalMessagesAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class ViewPersonalChangesHandler extends AbstractHandler implements IHandler {
  public Object execute(final ExecutionEvent event) throws ExecutionException {

    ViewPersonalMessagesAction action = new ViewPersonalMessagesAction();
    action.run();
    return null;
  }
}
