package jetbrains.teamcity.core.workflow;

import jetbrains.buildServer.responsibility.ResponsibilityEntry;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers about the state of investigations.
 */
public class WorkflowUtil {

    private WorkflowUtil() {
    }

    /**
     * @return true while somebody is involved in the investigation: it is taken, or its investigator marked it fixed
     *         and the server has not closed it yet. A given-up or absent investigation is not alive.
     */
    public static boolean isAlive(@Nullable final ResponsibilityEntry entry) {
        // An entry with no responsible user is not alive, whatever its state.
        if (entry == null || entry.getResponsibleUser() == null) {
            return false;
        }
        final ResponsibilityEntry.State state = entry.getState();
        return state == ResponsibilityEntry.State.TAKEN || state == ResponsibilityEntry.State.FIXED;
    }

}
