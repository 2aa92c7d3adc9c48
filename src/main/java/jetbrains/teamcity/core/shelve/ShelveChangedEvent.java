package jetbrains.teamcity.core.shelve;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * A change of the shelf: a change set added or removed, or resources of a change set shelved, unshelved or moved.
 */
public class ShelveChangedEvent {

  public enum EventType {
    /**
     * The RESOURCE_* types always carry the affected resources; the SET_* types carry none.
     */
    SET_ADDED, SET_REMOVED, RESOURCE_SHELVED, RESOURCE_UNSHELVED, RESOURCE_MOVED_IN, RESOURCE_MOVED_OUT
  }

  private final EventType myType;
  private final IShelvedChangeSet myChangeSet;
  private final Collection<? extends IShelvedResource> myResources;

  public ShelveChangedEvent(@NotNull EventType type, @NotNull IShelvedChangeSet changeSet) {
    // Set events get an empty list, so getResources is never null.
    this(type, changeSet, Collections.<IShelvedResource> emptyList());
  }

  public ShelveChangedEvent(@NotNull EventType type, @NotNull IShelvedChangeSet changeSet, @NotNull Collection<? extends IShelvedResource> resources) {
    myType = type;
    myChangeSet = changeSet;
    // The collection is stored as given, not copied.
    myResources = resources;
  }

  @NotNull
  public EventType getType() {
    return myType;
  }

  @NotNull
  public IShelvedChangeSet getChangeSet() {
    return myChangeSet;
  }

  /**
   * @return the resources the event is about (empty for SET_ADDED and SET_REMOVED)
   */
  @NotNull
  public Collection<? extends IShelvedResource> getResources() {
    return myResources;
  }
}
