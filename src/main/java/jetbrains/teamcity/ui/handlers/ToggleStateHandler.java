/*
 * Flips a Boolean command state whose id the subclass passes to the constructor, so TRUE becomes
 * FALSE and FALSE becomes TRUE on each execution.
 */
package jetbrains.teamcity.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;

public abstract class ToggleStateHandler extends AbstractHandler {
  private final String myStateId;

  public ToggleStateHandler(String stateId) {
    myStateId = stateId;
  }

  public Object execute(ExecutionEvent event) throws ExecutionException {
    Command command = event.getCommand();
    State state = command.getState(myStateId);
    // A missing state, or one holding a non-Boolean value, raises an ExecutionException instead of
    // being ignored or reset.
    if (state != null) {
      Object oldValue = state.getValue();
      if (oldValue instanceof Boolean) {
        boolean newValue = !((Boolean) oldValue).booleanValue();
        state.setValue(Boolean.valueOf(newValue));
      } else {
        throw new ExecutionException("The command's toggle state doesn't contain a boolean value");
      }
    } else {
      throw new ExecutionException("The command does not have a toggle state");
    }
    return null;
  }
}
