/*
 * Wraps a test as a work item. Its status is read from the test's info, its item type is always
 * TEST, and it adapts only to TestData or its supertypes. Updating responsibility first sends the
 * change for one test id, built from the owning project's id and the test name, to the server
 * facade of the current snapshot. It then stores a matching TestResponsibilityData record on the
 * wrapped TestData, carrying the same state, comment and assignee.
 */
package jetbrains.teamcity.core.workflow;

import java.util.Collections;
import java.util.Date;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.responsibility.ResponsibilityId;
import jetbrains.buildServer.responsibility.impl.TestResponsibilityId;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.tests.TestName;
import jetbrains.buildServer.tests.TestResponsibilityData;
import jetbrains.buildServer.users.User;
import jetbrains.teamcity.Activator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TestWorkItem extends WorkItemFactory.WorkItem<TestData> {

    TestWorkItem(@NotNull final WorkItemFactory root, @Nullable final ResponsibilityEntry.State state, @NotNull final BuildProject project, @NotNull final String id, @Nullable final User assegnee, @Nullable final User assigner, @NotNull final Date creationDate, @NotNull final String description, @NotNull final TestData data) {
        super(root, state, project, id, assegnee, assigner, creationDate, description, data);
    }

    @Override
    public Object getAdapter(Class adapter) {
        // Requesting TestData or any supertype of it returns the wrapped test data, and any other
        // class yields null.
        if (adapter.isAssignableFrom(TestData.class)) {
            return getData();
        }
        return null;
    }

    @NotNull
    public Status getStatus() {
        return getData().getTestInfo().getStatus();
    }

    @NotNull
    public EItemType getType() {
        return EItemType.TEST;
    }

    @Override
    protected void updateResponsibility(@NotNull final String comment, @NotNull final ResponsibilityEntry.State state, @Nullable final User assignee) {
        final TeamCitySnapshot snapshot = Activator.getDefault().getSnapshot();

        TestName testName = getData().getTestInfo().getTestName();
        // The responsibility id is built from this item's project id together with the test name,
        // not from the test name alone.
        String projectId = getProject().getProjectId();
        User user = snapshot.getUser();

        // falls back to the current user when no assignee is given
        snapshot.getServerFacade().updateResponsibility(Collections.<ResponsibilityId>singletonList(TestResponsibilityId.createFor(projectId, testName)),
                state, assignee != null ? assignee : user, user, comment, ResponsibilityEntry.RemoveMethod.WHEN_FIXED);

        // keep the locally held test data in sync with the server
        TestResponsibilityData data = new TestResponsibilityData(testName.getAsString(), state, new Date(), comment, assignee != null ? assignee : user, snapshot.getUser(), ResponsibilityEntry.RemoveMethod.WHEN_FIXED);
        getData().updateResponsibilityData(data);
    }

}
