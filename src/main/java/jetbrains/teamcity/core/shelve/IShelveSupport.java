package jetbrains.teamcity.core.shelve;

import java.util.Collection;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;

/**
 * A participant of shelving: {@link ShelveManager} calls it once the content of workspace resources has been shelved.
 */
public interface IShelveSupport {

  /**
   * This is called after the content has been shelved, with the shelved workspace resources.
   */
  void shelved(@NotNull Collection<? extends IResource> resources, @NotNull IProgressMonitor monitor) throws CoreException;
}
