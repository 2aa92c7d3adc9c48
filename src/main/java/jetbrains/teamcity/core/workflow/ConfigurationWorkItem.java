/*
 * Wraps a build configuration as a work item. Its status comes straight from the wrapped
 * BuildType, its item type is always CONFIGURATION, and it adapts only to BuildType or its
 * supertypes. Responsibility changes go to the server facade of the current plugin snapshot, keyed
 * by a single responsibility id built for the configuration.
 */
package jetbrains.teamcity.core.workflow;

import java.util.Collections;
import java.util.Date;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.responsibility.ResponsibilityId;
import jetbrains.buildServer.responsibility.impl.BuildTypeResponsibilityId;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.users.UserData;
import jetbrains.teamcity.Activator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConfigurationWorkItem extends WorkItemFactory.WorkItem<BuildType> {

    ConfigurationWorkItem(@NotNull final WorkItemFactory root, @Nullable final ResponsibilityEntry.State state, @NotNull final BuildProject project, @NotNull String id, @Nullable final User assegnee, @Nullable final User assigner, @NotNull final Date creationDate, @NotNull final String description, @NotNull final BuildType data) {
        super(root, state, project, id, assegnee, assigner, creationDate, description, data);
    }

    @Override
    public Object getAdapter(Class adapter) {
        // The check runs from the requested class toward BuildType. A request for BuildType or any
        // of its supertypes, even Object, returns the wrapped configuration, and any other class
        // gets null.
        if (adapter.isAssignableFrom(BuildType.class)) {
            return getData();
        }
        return null;
    }

    @NotNull
    public Status getStatus() {
        return getData().getStatus();
    }

    @NotNull
    public EItemType getType() {
        return EItemType.CONFIGURATION;
    }

    @Override
    protected void updateResponsibility(@NotNull String comment, @NotNull final ResponsibilityEntry.State state, @Nullable final User assignee) {
        TeamCitySnapshot snapshot = Activator.getDefault().getSnapshot();

        BuildType configuration = getData();
        // The snapshot's user is both the fallback assignee and the user recorded as making the
        // change. The entry uses the WHEN_FIXED remove method.
        UserData user = snapshot.getUser();

        // falls back to the current user when no assignee is given
        snapshot.getServerFacade().updateResponsibility(Collections.<ResponsibilityId>singletonList(BuildTypeResponsibilityId.createFor(configuration)),
                state, (UserData)(assignee != null ? assignee : user), user, comment, ResponsibilityEntry.RemoveMethod.WHEN_FIXED);
    }

}
