/*
 * Runs a new SyncAction on each command execution; nothing from the event or the selection is
 * used.
 */
package jetbrains.teamcity.ui.handlers;

import jetbrains.teamcity.ui.actions.SyncAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class ViewLocalChangesHandler extends AbstractHandler implements IHandler {
  public ViewLocalChangesHandler() {

  }

  public Object execute(final ExecutionEvent event) throws ExecutionException {

    // A fresh action is built for every execution rather than kept in a field.
    SyncAction action = new SyncAction();
    action.run();
    return null;
  }
}
