/*
 * A command handler that creates and runs an action named by its extension data. The platform
 * first calls setInitializationData, which stores the class name. execute then builds a new
 * instance through its public no-argument constructor on every call and runs it.
 */
package jetbrains.teamcity.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.IAction;

/**
 * Runs the plug-in's action that plugin.xml names after the handler class
 * ("jetbrains.teamcity.ui.handlers.ActionHandler:ACTION_CLASS").
 */
public class ActionHandler extends AbstractHandler implements IExecutableExtension {
  private String myActionClass;

  public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
    myActionClass = (String) data;
  }

  public Object execute(final ExecutionEvent event) throws ExecutionException {
    try {
      ((IAction) Class.forName(myActionClass).getConstructor().newInstance()).run();
    } catch (ReflectiveOperationException e) {
      // A missing class, missing constructor or failing constructor surfaces as an
      // ExecutionException carrying the class name.
      throw new ExecutionException(myActionClass, e);
    }
    return null;
  }
}
