/*
 * Opens a yes/no ScrollableMessageDialog with a fixed header and a long multi-line text, and
 * ignores the answer.
 */
package jetbrains.teamcity.ui.handlers.internal;

import jetbrains.teamcity.ui.ScrollableMessageDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;

public class ScrollableYesNoDialogHandler extends AbstractHandler {
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    String header = "Header";
    // A title line, then three runs of the digits 1 to 9 and 0, one per line, with a blank line
    // after each run except the last.
    String text = "Multiline text:\n" +
    "1\n" +
    "2\n" +
    "3\n" +
    "4\n" +
    "5\n" +
    "6\n" +
    "7\n" +
    "8\n" +
    "9\n" +
    "0\n" +
    "\n" +
    "1\n" +
    "2\n" +
    "3\n" +
    "4\n" +
    "5\n" +
    "6\n" +
    "7\n" +
    "8\n" +
    "9\n" +
    "0\n" +
    "\n" +
    "1\n" +
    "2\n" +
    "3\n" +
    "4\n" +
    "5\n" +
    "6\n" +
    "7\n" +
    "8\n" +
    "9\n" +
    "0\n";
    ScrollableMessageDialog.openYesNoQuestion(Display.getDefault().getActiveShell(), header, text);
    return null;
  }
}
