package jetbrains.teamcity.core.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.TeamServerSummary;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.tests.TestResponsibilityData;
import jetbrains.buildServer.users.User;
import jetbrains.teamcity.Activator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes and keeps the investigations ({@link IWorkItem}s) of one server summary: one per build configuration and one
 * per test, made from the investigation the server reports for it.
 * <p>
 * The factory of a summary lives as long as that summary is the latest one asked for. Investigations of tests are not
 * part of a summary (they come with the failed tests of a build), so the factory of a newer summary takes them over.
 */
public class WorkItemFactory {

    /**
     * Guards ourLatest only. Each factory's own methods lock the factory itself.
     */
    private static final Object LOCK = new Object();
    private static WorkItemFactory ourLatest;

    private final TeamServerSummary mySummary;
    /**
     * Keyed by getId. Making an item again with the same id replaces the earlier one. Insertion
     * order is the order in which taken test items are listed.
     */
    private final Map<String, WorkItem<?>> myItems = new LinkedHashMap<String, WorkItem<?>>();
    /**
     * Once set, the failed tests of the watched configurations are not read from the server again
     * by this factory.
     */
    private boolean myTestsLoaded;

    private WorkItemFactory(@NotNull final TeamServerSummary summary) {
        mySummary = summary;
    }

    /**
     * @return the factory of the summary
     */
    @NotNull
    public static WorkItemFactory getFactory(@NotNull final TeamServerSummary summary) {
        synchronized (LOCK) {
            // Summaries are compared by identity, so every new summary object gets a new factory,
            // even one with the same content.
            if (ourLatest == null || ourLatest.mySummary != summary) {
                final WorkItemFactory factory = new WorkItemFactory(summary);
                if (ourLatest != null) {
                    // Configuration items are not carried over; they are made again from the new
                    // summary when asked for.
                    factory.takeOverTestItems(ourLatest);
                }
                ourLatest = factory;
            }
            return ourLatest;
        }
    }

    private void takeOverTestItems(@NotNull final WorkItemFactory previous) {
        // The previous factory's map is read under its own lock, the lock its methods use.
        synchronized (previous) {
            for (Map.Entry<String, WorkItem<?>> entry : previous.myItems.entrySet()) {
                if (entry.getValue().getType() == EItemType.TEST) {
                    // Taken-over items still return the previous factory from getFactory().
                    myItems.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * @return the investigation of the configuration made by this factory, <code>null</code> if there is none yet
     */
    @Nullable
    public synchronized IWorkItem<BuildType> findWorkitem(@NotNull final BuildProject project, @NotNull final BuildType type) {
        final WorkItem<?> item = myItems.get(getId(type));
        // The "configuration:" id prefix never matches a test item, and the instanceof check still
        // guards the cast.
        return item instanceof ConfigurationWorkItem ? (ConfigurationWorkItem) item : null;
    }

    /**
     * @return the investigation of the test made by this factory for that test data, <code>null</code> if there is none
     *         yet
     */
    @Nullable
    public synchronized IWorkItem<TestData> findWorkitem(@NotNull final BuildProject project, @NotNull final TestData test) {
        final WorkItem<?> item = myItems.get(getId(project, test));
        // The item is returned only when it was made from this same TestData object. Data of
        // another build for the same test gives null, and the caller then makes a new item that
        // replaces the old one.
        return item instanceof TestWorkItem && item.getData() == test ? (TestWorkItem) item : null;
    }

    /**
     * Makes the investigation of the configuration from what the server reports about it (none, taken, fixed, given
     * up) and keeps it.
     */
    @NotNull
    public synchronized IWorkItem<BuildType> createWorkitem(@NotNull final BuildProject project, @NotNull final BuildType type) {
        final ResponsibilityEntry entry = type.getResponsibilityInfo();
        final String id = getId(type);
        final ConfigurationWorkItem item;
        // With no entry, the item is open: no state, no users, the current time as creation date,
        // and an empty comment.
        if (entry == null) {
            item = new ConfigurationWorkItem(this, null, project, id, null, null, new Date(), "", type);
        } else {
            item = new ConfigurationWorkItem(this, entry.getState(), project, id, entry.getResponsibleUser(), entry.getReporterUser(),
                    entry.getTimestamp() != null ? entry.getTimestamp() : new Date(), entry.getComment() != null ? entry.getComment() : "", type);
        }
        myItems.put(id, item);
        return item;
    }

    /**
     * Makes the investigation of the test from the investigation data the test carries, and keeps it.
     */
    @NotNull
    public synchronized IWorkItem<TestData> createWorkitem(@NotNull final BuildProject project, @NotNull final TestData test) {
        final TestResponsibilityData data = test.getResponsibilityData();
        final String id = getId(project, test);
        final TestWorkItem item;
        if (data == null) {
            item = new TestWorkItem(this, null, project, id, null, null, new Date(), "", test);
        } else {
            item = new TestWorkItem(this, data.getState(), project, id, data.getResponsibleUser(), data.getReporterUser(),
                    data.getTimestamp() != null ? data.getTimestamp() : new Date(), data.getComment() != null ? data.getComment() : "", test);
        }
        myItems.put(id, item);
        return item;
    }

    /**
     * @return the investigations the user has taken: those of the summary's configurations and those of the tests known
     *         to this factory, which first reads the failed tests of the watched configurations' last builds; none when
     *         there is no user
     */
    @NotNull
    public synchronized IWorkItem[] getActiveWorkitems(@Nullable final User user) {
        // Without a user, nothing can be taken, so the factory makes and reads no items.
        if (user == null) {
            return new IWorkItem[0];
        }
        final List<IWorkItem> result = new ArrayList<IWorkItem>();
        for (BuildProject project : mySummary.getProjects()) {
            for (BuildType type : project.getBuildTypes()) {
                final ResponsibilityEntry entry = type.getResponsibilityInfo();
                // Only configurations taken by this user get an item here; others are neither made
                // nor listed.
                if (entry != null && isTakenBy(entry.getState(), entry.getResponsibleUser(), user)) {
                    IWorkItem<BuildType> item = findWorkitem(project, type);
                    if (item == null) {
                        item = createWorkitem(project, type);
                    }
                    result.add(item);
                }
                // The failed tests are read only on the first call, and only for watched
                // configurations whose status is failed. This is one server call per such
                // configuration, made while holding this factory's lock.
                if (!myTestsLoaded && mySummary.getWatchedConfigurationIds().contains(type.getBuildTypeId()) && type.getStatus().isFailed()) {
                    for (TestData test : Activator.getDefault().getSnapshot().getServerFacade().getBuildFailedTests(type.getLastChangesFinished().getBuildId(), 0, -1)) {
                        // Each failed test gets a fresh item, replacing any taken-over item with
                        // the same id.
                        createWorkitem(project, test);
                    }
                }
            }
        }
        // This is set only after the loop, so an exception from the server leaves it false and the
        // next call reads the tests again.
        myTestsLoaded = true;
        // This covers tests read just now and tests taken over from older factories. State and
        // assignee come from the item, so local changes made by assign, giveup or close count.
        for (WorkItem<?> item : myItems.values()) {
            if (item.getType() == EItemType.TEST && isTakenBy(item.getState(), item.getAssignee(), user)) {
                result.add(item);
            }
        }
        return result.toArray(new IWorkItem[result.size()]);
    }

    /**
     * Users are compared by id, so two User objects with the same id count as the same user.
     */
    private static boolean isTakenBy(@Nullable final ResponsibilityEntry.State state, @Nullable final User assignee, @NotNull final User user) {
        return state == ResponsibilityEntry.State.TAKEN && assignee != null && assignee.getId() == user.getId();
    }

    private static String getId(@NotNull final BuildType type) {
        return "configuration:" + type.getBuildTypeId();
    }

    private static String getId(@NotNull final BuildProject project, @NotNull final TestData test) {
        // Test ids are scoped by project, so the same test in two projects gets two items. For
        // example, project "p1" and test name id 42 give "test:p1:42".
        return "test:" + project.getProjectId() + ":" + test.getTestNameId();
    }

    /**
     * An investigation: its state, who investigates, who asked, since when and with what comment, about what data
     * (a configuration or a test). Taking, giving up and fixing go to the server through
     * {@link #updateResponsibility(String, ResponsibilityEntry.State, User)} and are kept here as well, so the item
     * shows them before the next summary arrives.
     */
    public abstract static class WorkItem<T> implements IWorkItem<T> {
        /**
         * This is the factory that made the item. It stays the same when a newer factory takes the
         * item over.
         */
        private final WorkItemFactory myRoot;
        private final BuildProject myProject;
        private final String myId;
        private final T myData;
        private final Date myCreationDate;
        private ResponsibilityEntry.State myState;
        private User myAssignee;
        private User myAssigner;
        private String myDescription;
        private Date myResolveDate;

        protected WorkItem(@NotNull final WorkItemFactory root, @Nullable final ResponsibilityEntry.State state, @NotNull final BuildProject project,
                           @NotNull final String id, @Nullable final User assignee, @Nullable final User assigner, @NotNull final Date creationDate,
                           @NotNull final String description, @NotNull final T data) {
            myRoot = root;
            myState = state;
            myProject = project;
            myId = id;
            myAssignee = assignee;
            myAssigner = assigner;
            myCreationDate = creationDate;
            myDescription = description;
            myData = data;
            // An item that is already resolved when made uses its creation date as its resolve
            // date.
            if (state == ResponsibilityEntry.State.FIXED || state == ResponsibilityEntry.State.GIVEN_UP) {
                myResolveDate = creationDate;
            }
        }

        /**
         * @return the factory that made this item
         */
        @NotNull
        public WorkItemFactory getFactory() {
            return myRoot;
        }

        @NotNull
        public String getId() {
            return myId;
        }

        @Nullable
        public synchronized ResponsibilityEntry.State getState() {
            return myState;
        }

        @NotNull
        public BuildProject getProject() {
            return myProject;
        }

        /**
         * @return the full name of the configuration, or the name of the test
         */
        public String getName() {
            if (myData instanceof BuildType) {
                return ((BuildType) myData).getFullName();
            }
            if (myData instanceof TestData) {
                return ((TestData) myData).getTestInfo().getName();
            }
            return String.valueOf(myData);
        }

        public synchronized String getDescription() {
            return myDescription;
        }

        public synchronized User getAssignee() {
            return myAssignee;
        }

        public synchronized User getAssigner() {
            return myAssigner;
        }

        public Date getCreationDate() {
            return myCreationDate;
        }

        /**
         * @return when the investigation was given up or marked fixed, <code>null</code> while it is open
         */
        public synchronized Date getResolveDate() {
            return myResolveDate;
        }

        @NotNull
        public T getData() {
            return myData;
        }

        public void assign(@NotNull final User assignee, @NotNull final String comment) {
            // The server is told first. If that call throws, the local state stays as it was.
            updateResponsibility(comment, ResponsibilityEntry.State.TAKEN, assignee);
            synchronized (this) {
                myState = ResponsibilityEntry.State.TAKEN;
                myAssignee = assignee;
                myDescription = comment;
                // Taking an item again reopens it, so the resolve date is cleared.
                myResolveDate = null;
            }
        }

        public void giveup(@NotNull final String comment) {
            // A null assignee stands for the current user. The assignee kept locally is not
            // changed.
            updateResponsibility(comment, ResponsibilityEntry.State.GIVEN_UP, null);
            resolved(ResponsibilityEntry.State.GIVEN_UP, comment);
        }

        public void close(@NotNull final String comment) {
            // Marking as fixed keeps the current investigator on the server.
            updateResponsibility(comment, ResponsibilityEntry.State.FIXED, getAssignee());
            resolved(ResponsibilityEntry.State.FIXED, comment);
        }

        private synchronized void resolved(@NotNull final ResponsibilityEntry.State state, @NotNull final String comment) {
            myState = state;
            myDescription = comment;
            myResolveDate = new Date();
        }

        /**
         * Tells the server the new state of the investigation.
         *
         * @param assignee the investigator, <code>null</code> for the current user
         */
        protected abstract void updateResponsibility(@NotNull String comment, @NotNull ResponsibilityEntry.State state, @Nullable User assignee);

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            // Items are equal by class and id. A configuration item never equals a test item, and
            // two items made for the same id are equal even when their data objects differ.
            return o != null && o.getClass() == getClass() && myId.equals(((WorkItem<?>) o).myId);
        }

        @Override
        public int hashCode() {
            return myId.hashCode();
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
