package jetbrains.teamcity.ui.handlers;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.ui.actions.OpenURLAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Opens the web pages of the server the IDE is logged in to.
 */
public class OpenWebClientHandler extends AbstractHandler {
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    new OpenURLAction() {
      protected String getURL() {
        // The URL is read when the action runs, so it follows the server that is logged in at that
        // moment.
        return Activator.getDefault().getSnapshot().getServerURL();
      }
    }.run();
    return null;
  }
}
