package jetbrains.teamcity.core.workflow;

import java.util.Date;

import jetbrains.buildServer.BuildProject;
import jetbrains.buildServer.messages.Status;
import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.users.User;

import org.eclipse.core.runtime.IAdaptable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item under responsibility tracking that wraps a payload of DataType and can be adapted to
 * other types.
 */
public interface IWorkItem<DataType> extends IAdaptable {

    @NotNull
    String getId();

    @NotNull
    EItemType getType();

    /**
     * May be null, since a null state is accepted when an item is built.
     */
    @Nullable
    ResponsibilityEntry.State getState();

    @NotNull
    BuildProject getProject();

    String getName();

    String getDescription();

    User getAssignee();

    User getAssigner();

    Date getCreationDate();

    Date getResolveDate();

    /**
     * The wrapped payload; never null.
     */
    @NotNull
    DataType getData();

    @NotNull
    Status getStatus();

    /**
     * Assign this WorkItem to someone.
     *
     * @param assignee - a User to assign WorkItem to
     * @param comment the comment for the assignment
     */
    void assign(@NotNull User assignee, @NotNull String comment);

    /**
     * Give up ownership for this WorkItem.
     */
    void giveup(@NotNull String comment);

    /**
     * Close (conclude) WorkItem
     */
    void close(@NotNull String comment);

}
