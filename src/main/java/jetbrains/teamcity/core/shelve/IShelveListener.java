package jetbrains.teamcity.core.shelve;

import org.jetbrains.annotations.NotNull;

/**
 * Told by {@link ShelveManager} about every change of the shelf.
 */
public interface IShelveListener {

  /**
   * For SET_ADDED and SET_REMOVED, the event's resource list is empty.
   */
  void shelveChanged(@NotNull ShelveChangedEvent event);
}
