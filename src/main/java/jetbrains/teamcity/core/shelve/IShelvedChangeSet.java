package jetbrains.teamcity.core.shelve;

import java.io.Serializable;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named set of shelved files. It is persisted as an object by {@link ShelveFileStorage}.
 */
public interface IShelvedChangeSet extends Serializable {

  /**
   * Implementations are persisted as objects by ShelveFileStorage, so their fields must be
   * serializable.
   */
  @NotNull
  String getName();

  @NotNull
  String getDescription();

  /**
   * @return true for the "&lt;Default&gt;" change set, which is never removed
   */
  boolean isDefault();

  /**
   * Items of the members collection can be passed to unshelve and remove.
   */
  @NotNull
  Collection<IShelvedResource> members();

  /**
   * Copies the files' content into this change set.
   */
  @NotNull
  Collection<? extends IShelvedResource> shelve(@NotNull Collection<IFile> resources, @NotNull IProgressMonitor monitor) throws CoreException;

  /**
   * Writes the shelved content back to the workspace (recreating missing files) and drops the resources from the shelf.
   */
  @Nullable
  Collection<IFile> unshelve(@NotNull Collection<? extends IShelvedResource> shelved) throws CoreException;

  /**
   * Drops the resources from the shelf without touching the workspace.
   */
  @Nullable
  Collection<IFile> remove(@NotNull Collection<? extends IShelvedResource> resources) throws CoreException;

  /**
   * Removes this change set from the shelf (the default change set stays).
   */
  void remove() throws CoreException;

  /**
   * For a single item, see IShelvedResource#hasMergeConflict.
   */
  boolean hasMergeConflict();
}
