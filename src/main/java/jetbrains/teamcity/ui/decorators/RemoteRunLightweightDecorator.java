/*
 * Adds a text suffix and an overlay icon to build configuration labels that carry remote run
 * custom data, such as a chosen agent, priority options or overridden parameters. Custom data is
 * held in a map keyed by build type ID. The map is loaded from the preferences service at
 * construction and replaced as a whole when a custom-data-changed property event arrives. The
 * agent suffix uses a pattern from the preference store with an {agent_name} placeholder, and
 * property events also update that pattern. After either change, the decorator asks the workbench
 * to redecorate through refresh.
 */
package jetbrains.teamcity.ui.decorators;

import java.util.HashMap;
import java.util.Map;

import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;
import jetbrains.teamcity.core.remote.RemoteRunPreferencesHelper;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.osgi.service.prefs.BackingStoreException;

public class RemoteRunLightweightDecorator implements ILightweightLabelDecorator, IPropertyChangeListener {
  public static final String DECORATOR_ID = "jetbrains.teamcity.core.remoterunagentdecorator";

  private ImageDescriptor CONFIGURATION_CUSTOMIZED_OVERLAY;

  /**
   * Keyed by build type ID. decorate reads it and propertyChange replaces its contents.
   */
  private final Map<String, RemoteRunCustomData> myCustomDataHolder = new HashMap<String, RemoteRunCustomData>();
  /**
   * Suffix template used when an agent is set. {agent_name} is replaced by the agent text built in
   * decorate.
   */
  private String myPattern;


  public RemoteRunLightweightDecorator() {
    // With no active plugin instance, nothing is loaded or registered, and the overlay and pattern
    // stay null.
    if (Activator.getDefault() != null) {
      CONFIGURATION_CUSTOMIZED_OVERLAY = SharedImages.getImageDescriptorByPath("icons/common/contassist_ovr.gif");

      loadPreferences();

      loadCustomData();
      Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
      // Registered with both the preference store and the plugin's own property events.
      // propertyChange checks for both keys whatever the source.
      Activator.addPropertyChangeListener(this);
    }
  }

  public void dispose() {
    Activator.removePropertyChangeListener(this);
    Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
  }

  private void loadCustomData() {
    try {
      new RemoteRunPreferencesHelper(Platform.getPreferencesService()).load(myCustomDataHolder);
    } catch (BackingStoreException e) {
      // A failed load is logged, and the decorator goes on with whatever the map holds.
      Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", e);
    }
  }

  private void loadPreferences() {
    final IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
    myPattern = preferenceStore.getString("remote_run_agent_decoration_pattern");
  }

  public void decorate(final Object element, final IDecoration decoration) {
    if (element instanceof BuildType) {
      final BuildType build = (BuildType) element;
      final RemoteRunCustomData customData = myCustomDataHolder.get(build.getBuildTypeId());
      // Configurations with no data, or with empty data, are left undecorated.
      if (customData != null && !customData.isEmpty()) {
        StringBuilder customStr = new StringBuilder();

        // The three spaces separate the suffix from the label text.
        String suffix = "   ";
        if (customData.getAgent() != null) {
          customStr.append(customData.getAgent().getName());
          if (customData.isHighestPriority() || customData.isRebuildDependencies()) {
            customStr.append(Messages.RemoteRunLightweightDecorator_running_options_set_part);
          }
          if (!customData.getConfigParameters().isEmpty() || !customData.getEnvVariables().isEmpty() || !customData.getSystemProperties().isEmpty()) {
            customStr.append(Messages.RemoteRunLightweightDecorator_parameters_overrided_message_part);
          }
          // Example: the pattern "on {agent_name}" with agent A and highest priority set gives
          // three spaces, then "on ", then A followed by the running-options message part.
          suffix += new String(myPattern).replace("{agent_name}", customStr.toString());
        } else {
          if (customData.isHighestPriority() || customData.isRebuildDependencies() ) {
            customStr.append(Messages.RemoteRunLightweightDecorator_running_options_set_single);
          }
          if (!customData.getConfigParameters().isEmpty() || !customData.getEnvVariables().isEmpty() || !customData.getSystemProperties().isEmpty()) {
            customStr.append(customStr.length() != 0 ? ", " : "").append(Messages.RemoteRunLightweightDecorator_parameters_overrided_message_single);
          }
          // Without an agent, the parts are joined by a comma and wrapped in brackets. With only
          // parameters overridden, the suffix is "   [" plus that message plus "]". With neither
          // option set, it is "   []".
          suffix += customStr.insert(0, "[").append("]").toString();
        }

        decoration.addSuffix(suffix);
        decoration.addOverlay(CONFIGURATION_CUSTOMIZED_OVERLAY);
      }
    }
  }

  /**
   * No-op, because label updates are triggered through refresh and the decorator manager instead
   * of through listeners.
   */
  public void addListener(final ILabelProviderListener listener) {
  }

  public boolean isLabelProperty(final Object element, final String property) {
    // Returning true makes any property change of an element count as affecting its label.
    return true;
  }

  public void removeListener(final ILabelProviderListener listener) {
  }

  public static void refresh() {
    // Asks the workbench decorator manager to recompute the decorations for this decorator's ID.
    Activator.getDefault().getWorkbench().getDecoratorManager().update(DECORATOR_ID);
  }

// -------------------------- INTERFACE METHODS --------------------------

  // IPropertyChangeListener

  public void propertyChange(final PropertyChangeEvent event) {
    boolean needRefresh = false;

    if ("remote_run_agent_decoration_pattern".equals(event.getProperty())) {
      // The new pattern is taken from the event rather than by rereading the store.
      myPattern = String.valueOf(event.getNewValue());
      needRefresh = true;
    }

    if ("jetbrains.teamcity.core.remote_run_custom_data_changed".equals(event.getProperty())) {
      needRefresh = true;
      // The event's new value is treated as the full map, so the holder is cleared and refilled
      // rather than merged.
      myCustomDataHolder.clear();
      myCustomDataHolder.putAll((Map<String, RemoteRunCustomData>) event.getNewValue());
    }

    if (needRefresh) {
      refresh();
    }
  }
}
