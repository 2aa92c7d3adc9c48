package jetbrains.teamcity.core.workflow;

/**
 * What an investigation ({@link IWorkItem}) is about: a failing build configuration or a failing test.
 */
public enum EItemType {
    /**
     * Only TEST investigations pass from an older factory to the factory of a newer summary.
     */
    CONFIGURATION,
    TEST
}
