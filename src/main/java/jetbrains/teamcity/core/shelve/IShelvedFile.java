package jetbrains.teamcity.core.shelve;

import java.io.InputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.jetbrains.annotations.NotNull;

/**
 * A shelved file: its content is the storage's content.
 */
public interface IShelvedFile extends IShelvedResource, IEncodedStorage {

  /**
   * Takes the current workspace file as the new base, so that the file no longer counts as a merge conflict.
   */
  void markAsMerged();

  /**
   * Replaces the shelved content.
   */
  void setContent(@NotNull InputStream content) throws CoreException;
}
