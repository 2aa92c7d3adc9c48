package jetbrains.teamcity.core.test.launch;

import org.eclipse.debug.core.ILaunchManager;

/**
 * Attributes of the "jetbrains.teamcity.core.launch" launch configurations.
 */
public interface ITCTestingConfigurationConstants {

  /**
   * The environment of the launched tests (the build configuration's env.* parameters): the attribute Eclipse's
   * Environment tab edits and the Java launch delegates read.
   */
  String ATTR_ENVIRONMENT_VARIABLES = ILaunchManager.ATTR_ENVIRONMENT_VARIABLES;
}
