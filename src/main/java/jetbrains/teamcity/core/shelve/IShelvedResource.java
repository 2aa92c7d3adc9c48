package jetbrains.teamcity.core.shelve;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.jetbrains.annotations.NotNull;

/**
 * An item of the shelf: a shelved file, or a project or folder that groups shelved files.
 */
public interface IShelvedResource {

  /**
   * This tells a shelved file from the projects and folders that group files.
   */
  enum Type {
    FILE, FOLDER, PROJECT
  }

  /**
   * This is the change set the item belongs to.
   */
  @NotNull
  IShelvedChangeSet getChangeSet();

  @NotNull
  String getName();

  /**
   * @return the workspace full path the resource was shelved from (and is unshelved to)
   */
  @NotNull
  IPath getOrigin();

  /**
   * @return when the resource was shelved
   */
  long getTime();

  /**
   * Only FILE items hold content; FOLDER and PROJECT items only group others.
   */
  @NotNull
  Type getType();

  /**
   * @return the persisted properties (charset, base time, ...)
   */
  @NotNull
  Map<String, Object> getProperties();

  /**
   * @return true if the workspace resource was changed after shelving and differs from the shelved content
   */
  boolean hasMergeConflict();
}
