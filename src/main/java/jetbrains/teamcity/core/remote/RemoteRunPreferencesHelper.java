/*
 * Saves and restores per-build-configuration remote-run settings (chosen agent, priority flag,
 * rebuild-dependencies flag and three string maps of config parameters, system properties and
 * environment variables) in the Eclipse preference tree under SCOPE. Each build type id becomes a
 * child of the "agents" node holding the agent id and name and the flags, plus "cparams", "props"
 * and "envs" subnodes whose children are named by key and keep the value under "value". save
 * replaces the whole "agents" subtree and flushes; load clears the caller's map and rebuilds it
 * from the tree, filling in defaults for anything not written.
 */
package jetbrains.teamcity.core.remote;

import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.BuildAgentData;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class RemoteRunPreferencesHelper {
  private static final String AGENTS = "agents";
  private static final String PRIORITY = "priority";
  private static final String REBUILD_DEPS = "rebuild-deps";
  private static final String RUNTIME_CONFIG_PARAMS = "cparams";
  private static final String RUNTIME_SYS_PROPS = "props";
  private static final String RUNTIME_ENV_VARS = "envs";
  private static final String AGENT_ID = "id";
  private static final String AGENT_NAME = "name";
  private static final String VALUE = "value";
  static final String SCOPE = "/instance/teamcity/remoterun";

  private final Preferences myPreferences;

  public RemoteRunPreferencesHelper(final IPreferencesService preferenceService) {
    // Created once per helper; node() creates the scope path if it does not yet exist.
    myPreferences = preferenceService.getRootNode().node(SCOPE);
  }

  public void save(final Map<String, RemoteRunCustomData> holder) throws BackingStoreException {
    Assert.isNotNull(holder);
    // Dropping the old subtree first means build types removed from holder, or maps that became
    // empty, leave no stale nodes behind.
    if (myPreferences.nodeExists(AGENTS)) {
      myPreferences.node(AGENTS).removeNode();
    }
    final Preferences agentsConfigurationNode = myPreferences.node(AGENTS);

    for (Map.Entry<String, RemoteRunCustomData> element : holder.entrySet()) {
      final String buildTypeId = element.getKey();
      final RemoteRunCustomData customData = element.getValue();
      Preferences buildTypeNode = agentsConfigurationNode.node(buildTypeId);

      // -1 marks "no agent" and is the same sentinel internalLoad tests to decide whether to
      // rebuild a BuildAgentData.
      buildTypeNode.putInt(AGENT_ID, -1);
      final BuildAgentData agent = customData.getAgent();
      if (agent != null) {
        buildTypeNode.putInt(AGENT_ID, agent.getId());
        buildTypeNode.put(AGENT_NAME, agent.getName());
      }

      // False flags are not written; load reads a missing key as false, so the result is the same.
      if (customData.isHighestPriority()) {
        buildTypeNode.putBoolean(PRIORITY, true);
      }

      if (customData.isRebuildDependencies()) {
        buildTypeNode.putBoolean(REBUILD_DEPS, true);
      }

      if (!customData.getConfigParameters().isEmpty()) {
        saveChildrenTo(buildTypeNode, RUNTIME_CONFIG_PARAMS, customData.getConfigParameters());
      }

      if (!customData.getSystemProperties().isEmpty()) {
        saveChildrenTo(buildTypeNode, RUNTIME_SYS_PROPS, customData.getSystemProperties());
      }

      if (!customData.getEnvVariables().isEmpty()) {
        saveChildrenTo(buildTypeNode, RUNTIME_ENV_VARS, customData.getEnvVariables());
      }
    }
    // Without flush the changes may stay only in memory and be lost when the workbench exits.
    myPreferences.flush();
  }

  private void saveChildrenTo(final Preferences buildTypeNode, final String childNodeName, final Map<String,String> elements) {
    final Preferences childNode = buildTypeNode.node(childNodeName);
    for (Map.Entry<String, String> prop : elements.entrySet()){
      // Each key becomes its own child node, so a key must be a valid preference node name; the
      // value is stored under "value" in that node.
      final Preferences propNode = childNode.node(prop.getKey());
      propNode.put(VALUE, prop.getValue());
    }
  }

  public void load(final Map<String, RemoteRunCustomData> holder) throws BackingStoreException {
    Assert.isNotNull(holder);
    // Entries the caller already had are discarded even when the stored tree is empty.
    holder.clear();
    Preferences agentsConfigurationNode = myPreferences.node(AGENTS);
    internalLoad(holder, agentsConfigurationNode);
  }

  private void internalLoad(final Map<String, RemoteRunCustomData> holder, final Preferences customParametersNode) throws BackingStoreException {
    for (String buildTypeId : customParametersNode.childrenNames()) {
      final Preferences builtTypeNode = customParametersNode.node(buildTypeId);
      // A stored id other than -1 is rebuilt into a BuildAgentData with the saved name ("" if
      // none) and both boolean arguments false, so any other agent state is not restored.
      int buildAgentId = builtTypeNode.getInt(AGENT_ID, -1);
      final String buildAgentName = builtTypeNode.get(AGENT_NAME, "");
      final boolean isHighestPriority = builtTypeNode.getBoolean(PRIORITY, false);
      final boolean isRebuildDeps = builtTypeNode.getBoolean(REBUILD_DEPS, false);

      Map<String, String> cparams = loadChildrenOf(builtTypeNode, RUNTIME_CONFIG_PARAMS, new HashMap<String, String>());
      Map<String, String> props = loadChildrenOf(builtTypeNode, RUNTIME_SYS_PROPS, new HashMap<String, String>());
      Map<String, String> envs = loadChildrenOf(builtTypeNode, RUNTIME_ENV_VARS, new HashMap<String, String>());
      final RemoteRunCustomData data = new RemoteRunCustomData(
              buildAgentId != -1 ? new BuildAgentData(buildAgentId, buildAgentName, false, false) : null,
              isHighestPriority,
              isRebuildDeps,
              cparams,
              props,
              envs);
      holder.put(buildTypeId, data);
    }
  }

  private Map<String, String> loadChildrenOf(final Preferences parentNode, final String subNodeName, Map<String, String> buffer) throws BackingStoreException {
    // nodeExists avoids creating empty "cparams", "props" or "envs" nodes just by reading; an
    // absent subnode leaves the buffer empty.
    if (parentNode.nodeExists(subNodeName)) {
      final Preferences childNode = parentNode.node(subNodeName);
      for (String propName : childNode.childrenNames()) {
        final Preferences propNode = childNode.node(propName);
        // A child without a stored value comes back as an empty string, not null.
        final String propValue = propNode.get(VALUE, "");
        buffer.put(propName, propValue);
      }
    }
    return buffer;
  }
}
