package jetbrains.teamcity.core.shelve;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A shelf item that holds other shelved resources (a project or a folder of a change set).
 */
public interface IShelvedContainer {

  /**
   * This is the same kind of listing as IShelvedChangeSet#members, one level down.
   */
  @NotNull
  Collection<IShelvedResource> members();
}
