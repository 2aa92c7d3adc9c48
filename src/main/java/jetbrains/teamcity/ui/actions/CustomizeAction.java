/*
 * Lets the user customize a remote run for the single build type selected in a viewer.
 * selectionChanged records that build type and enables the action only then. run loads the agents
 * compatible with that build type under a busy cursor and reads its build parameters. It then
 * splits the parameters by prefix and opens the customization dialog seeded with any custom data
 * already stored for that build type id. On OK the shared holder map is updated, listeners are
 * notified and the whole holder is saved to preferences.
 */
package jetbrains.teamcity.ui.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.BuildAgentData;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;
import jetbrains.teamcity.core.remote.RemoteRunPreferencesHelper;
import jetbrains.teamcity.ui.views.SimpleRemoteRunCustomizationDialog;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Remote run customization via runtime dialog box.
 */
public class CustomizeAction extends Action implements ISelectionChangedListener{
  private final Shell myShell;
  /**
   * Keyed by build type id; supplied by the caller, asserted non-null and changed in place by run,
   * so the caller sees every edit.
   */
  private final Map<String, RemoteRunCustomData> myHolder;
  /**
   * Set only by selectionChanged; null whenever the current selection is not exactly one build
   * type.
   */
  private BuildType myBuildType;

  public CustomizeAction(Shell shell, Map<String, RemoteRunCustomData> holder) {
    super(Messages.getString("CustomizeAction.name"), SharedImages.getImageDescriptorByPath("icons/common/configs.gif"));
    Assert.isNotNull(holder);
    // Starts disabled; only a later selection of one build type enables it.
    setEnabled(false);
    myShell = shell;
    myHolder = holder;
  }

  /**
   * Fills myAgents either through run(monitor), for progress dialogs, or through run(), for
   * BusyIndicator; read the result with getAgents only after one of them has returned.
   */
  private static class AgentsLoader implements IRunnableWithProgress,Runnable{
    private final BuildType[] myBuildTypes;

    private final ArrayList<BuildAgentData> myAgents=new ArrayList<BuildAgentData>();

    AgentsLoader(BuildType... buildTypes) {
      myBuildTypes = buildTypes;
    }

    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      // Cleared first so running the same loader again replaces the list instead of appending to
      // it.
      myAgents.clear();
      myAgents.addAll(getAllAvailableAgents(Arrays.asList(myBuildTypes), monitor));
    }

    public void run(){
      myAgents.clear();
      try{
        myAgents.addAll(getAllAvailableAgents(Arrays.asList(myBuildTypes),new NullProgressMonitor()));
      }catch(InterruptedException e){
        // do nothing
      }
    }
    
    /**
     * Returns the loader's own list, not a copy.
     */
    public ArrayList<BuildAgentData> getAgents() {
      return myAgents;
    }

    /**
     * Collects agents into a HashSet, so an agent compatible with several build types appears
     * once; if the monitor is cancelled the loop stops after the current type and the agents
     * gathered so far are returned.
     */
    private Set<BuildAgentData> getAllAvailableAgents(final Collection<BuildType> buildTypes, final IProgressMonitor monitor) throws InterruptedException {
      final HashSet<BuildAgentData> agents = new HashSet<BuildAgentData>();
      Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable() {
        public void run() {
          if (buildTypes != null) {
            // One unit of work per build type, matching the single worked(1) call per loop pass.
            monitor.beginTask(Messages.getString("CustomizeAction.task_name"), buildTypes.size());
            RemoteBuildServerFacade serverFacade = Activator.getDefault().getSnapshot().getServerFacade();
            for (BuildType type : buildTypes) {
              agents.addAll(serverFacade.getCanRunAndCompatibleAgents(type));
              monitor.worked(1);
              if (monitor.isCanceled()) {
                return;
              }
            }
            monitor.done();
          }
        }
      }, "Get Available Agents", ConnectionStatusListener.ErrorProcessingKind.IGNORE);
      return agents;
    }
  }

  /**
   * Splits raw parameters into three maps by a case-insensitive prefix: "System.foo" goes to
   * system properties as "foo", "env.PATH" goes to environment variables as "PATH", and any other
   * key is kept whole as a configuration parameter. If two keys differ only in prefix case, such
   * as "system.x" and "SYSTEM.x", whichever is iterated later overwrites the other.
   */
  private class ConfigurationParameterParser{
    private final Map<String, String> myConfigurationParameters;
    private final Map<String, String> mySystemProperties;
    private final Map<String, String> myEnvironmentVariables;

    ConfigurationParameterParser(@NotNull Map<String, String> rawParams) {
      if (rawParams == null) {
        throw new IllegalArgumentException("Argument 0 for @NotNull parameter of jetbrains/teamcity/ui/actions/CustomizeAction$ConfigurationParameterParser.<init> must not be null");
      }
      myConfigurationParameters=new HashMap<String, String>();
      mySystemProperties=new HashMap<String, String>();
      myEnvironmentVariables=new HashMap<String, String>();

      for (Iterator<Map.Entry<String, String>> it=rawParams.entrySet().iterator();it.hasNext();){
        Map.Entry<String, String> param=it.next();
        if (param.getKey().toLowerCase().startsWith("system.")){
          mySystemProperties.put(param.getKey().substring("system.".length(), param.getKey().length()), param.getValue());
        } else if (param.getKey().toLowerCase().startsWith("env.")){
          myEnvironmentVariables.put(param.getKey().substring("env.".length(), param.getKey().length()), param.getValue());
        } else{
          myConfigurationParameters.put(param.getKey(), param.getValue());
        }
      }
    }
    private Map<String, String> getConfigurationParameters() {
      return myConfigurationParameters;
    }
    private Map<String, String> getSystemProperties() {
      return mySystemProperties;
    }
    private Map<String, String> getEnvironmentVariables() {
      return myEnvironmentVariables;
    }
  }    
  /**
   * Exceptions from any step, including a missing build type, are caught below and logged, so the
   * action never throws to the caller.
   */
  public void run() {
    try {
      final String customizeFor = getConfiguration().getBuildTypeId();

      AgentsLoader agentsLoader = new AgentsLoader(getConfiguration());
      // showWhile runs the loader synchronously on the calling thread, so the agent list is
      // complete before the dialog is built.
      BusyIndicator.showWhile(myShell.getDisplay(), agentsLoader);
      Map<String, String> runtimeParams = getBuildParameters(getConfiguration());
      ConfigurationParameterParser cpParser = new ConfigurationParameterParser(runtimeParams);
      SimpleRemoteRunCustomizationDialog dlg = new SimpleRemoteRunCustomizationDialog(myShell, myBuildType, Collections.emptyList(), agentsLoader.getAgents(), myHolder.get(customizeFor),cpParser.getConfigurationParameters(),cpParser.getSystemProperties(),cpParser.getEnvironmentVariables());
      // Cancelling the dialog leaves the holder, listeners and preferences untouched.
      if (Window.OK == dlg.open()) {
        RemoteRunCustomData newCustomData = dlg.getCustomData();
        // A null result from the dialog means the customization was cleared, so the entry is
        // dropped instead of storing null.
        if (newCustomData != null) {
          myHolder.put(customizeFor, newCustomData);
        } else {
          myHolder.remove(customizeFor);
        }
        // Broadcast after the holder is updated so listeners read the new state; the holder is
        // then persisted as a whole.
        Activator.broadcastPropertyChange(new PropertyChangeEvent(this, "jetbrains.teamcity.core.remote_run_custom_data_changed", null, myHolder));
        notifyResult(true);
        new RemoteRunPreferencesHelper(Platform.getPreferencesService()).save(myHolder);
      }
    } catch (Exception e) {
      Activator.getDefault().getLog().log(Util.createStatus(e));
    }
  }

  /**
   * Copies the parameters inside the process manager's action; if the runnable never reaches
   * putAll, an empty map is returned.
   */
  private Map<String, String> getBuildParameters(final BuildType configuration) {
    final Map<String, String> out = new HashMap<String, String>();
    Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable() {
      public void run() {
        out.putAll(configuration.getParameters());
      }
    }, "Get Build Parameters", ConnectionStatusListener.ErrorProcessingKind.IGNORE);

    return out;
  }

  public BuildType getConfiguration() {
    return myBuildType;
  }

  public void selectionChanged(SelectionChangedEvent event) {
    // Disabling and clearing first means an empty, multiple or non-build-type selection leaves the
    // action disabled with no build type.
    setEnabled(false);
    myBuildType=null;
    Object[] selected=((IStructuredSelection)event.getSelection()).toArray();
    if (selected.length==1 && selected[0] instanceof BuildType){
      myBuildType=(BuildType)selected[0];
    }
    setEnabled(myBuildType!=null);
  }
}
