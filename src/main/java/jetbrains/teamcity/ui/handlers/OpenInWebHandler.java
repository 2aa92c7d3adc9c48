/*
 * Opens a web page for each element of the current structured selection by resolving the element
 * to an OpenURLAction and running it. Elements that cannot be resolved are written to the debug
 * log, not shown to the user. A selection that is not structured does nothing.
 */
package jetbrains.teamcity.ui.handlers;

import java.util.List;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.ui.actions.OpenURLAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jetbrains.annotations.Nullable;

public class OpenInWebHandler extends AbstractHandler {
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    ISelection current = HandlerUtil.getCurrentSelection(event);
    if(current instanceof IStructuredSelection) {
      IStructuredSelection structuredCurrent = (IStructuredSelection) current;
      List list = structuredCurrent.toList();
      // Each element runs its own action, so selecting three resolvable items runs three actions.
      for(Object o : list) {
        OpenURLAction action = getOpenURLAction(o);
        if(action != null) {
          action.run();
        } else {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", "Cannot open url because cannot create OpenURLAction for object " + o);
        }
      }
    }
    return null;
  }

  @Nullable
  private OpenURLAction getOpenURLAction(final Object o) {
    if(o instanceof OpenURLAction) {
      return (OpenURLAction) o;
    } else {
      // Unlike the lookup in InvestigationChangeHandler, an adaptable that yields no adapter still
      // falls through to the platform adapter manager below.
      if(o instanceof IAdaptable) {
        Object adapter = ((IAdaptable) o).getAdapter(OpenURLAction.class);
        if(adapter != null) return (OpenURLAction) adapter;
      }
      Object adapter = Platform.getAdapterManager().getAdapter(o, OpenURLAction.class);
      if(adapter != null) return (OpenURLAction) adapter;
    }
    return null;
  }
}
