/*
 * Represents a named group of shelved files, and hands its content operations to the ShelveManager
 * singleton. A set is either hidden, when built from a timestamp alone, or carries a caller-given
 * name and description. The name is its whole identity: equals, hashCode and toString all use it.
 * Membership is not stored here but fetched from the manager on each call, so every query sees the
 * manager's current state.
 */
package jetbrains.teamcity.core.shelve;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ShelvedChangeSet implements IShelvedChangeSet {

  private static final long serialVersionUID = 1L;
  private final String myName;
  private final String myDescription;
  private final boolean isHidden;
  private final long myTime;

  /**
   * Builds a hidden set whose name is the decimal form of the time, e.g. 1500 gives "1500", with
   * an empty description.
   */
  ShelvedChangeSet(long time) {
    this(time, true, String.format("%s", Long.valueOf(time)), "");
  }

  /**
   * Builds a visible set; a null description is stored as "".
   */
  ShelvedChangeSet(long time, @NotNull String name, @Nullable String description) {
    this(time, false, name, description != null ? description : "");
  }

  /**
   * The isDefault flag is stored as the hidden flag; isDefault() below does not read it and uses
   * the time instead.
   */
  private ShelvedChangeSet(long myTime, boolean isDefault, @NotNull String myName, @NotNull String myDescription) {
    this.myName = myName;
    this.myDescription = myDescription;
    this.isHidden = isDefault;
    this.myTime = myTime;
  }

  public boolean isDefault() {
    // Zero or negative times count as default, whichever constructor was used.
    return myTime <= 0;
  }

  public boolean isHidden() {
    return isHidden;
  }

  @Override
  public boolean equals(Object obj) {
    // Any IShelvedChangeSet with an equal name is equal, even one of another class.
    if (obj instanceof IShelvedChangeSet)
      return ((IShelvedChangeSet) obj).getName().equals(getName());
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return getName().hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }

  @NotNull
  public String getName() {
    return this.myName;
  }

  @NotNull
  public String getDescription() {
    return this.myDescription;
  }

  @NotNull
  public Collection<IShelvedResource> members() {
    // Copies the manager's resources into a fresh HashSet, so the caller may change the result,
    // and members equal by change set and origin appear once.
    return new HashSet<IShelvedResource>(ShelveManager.getInstance().getResources(this));
  }

  @NotNull
  public Collection<? extends IShelvedResource> shelve(@NotNull Collection<IFile> resources, @NotNull IProgressMonitor monitor)
      throws CoreException {
    return ShelveManager.getInstance().shelve(this, resources, monitor);
  }

  @Nullable
  public Collection<IFile> unshelve(@NotNull Collection<? extends IShelvedResource> shelved) throws CoreException {
    return ShelveManager.getInstance().unshelve(shelved);
  }

  @Nullable
  public Collection<IFile> remove(@NotNull Collection<? extends IShelvedResource> resources) throws CoreException {
    return ShelveManager.getInstance().remove(resources);
  }

  public long getTime() {
    return myTime;
  }

  public void remove() throws CoreException {
    ShelveManager.getInstance().remove(this);
  }

  public boolean hasMergeConflict() {
    // Stops at the first conflicting member; an empty set has no conflict.
    for (IShelvedResource member : members()) {
      if (member.hasMergeConflict())
        return true;
    }
    return false;
  }
}
