/*
 * Describes one shelved file as its change set, original path, shelve time and a map of
 * properties. The properties hold the charset and an optional base timestamp. Content is read and
 * written through the ShelveManager singleton. Merge-conflict checks compare the shelved content
 * with the workspace file at the same path, and cache the answer per workspace timestamp.
 * markAsMerged moves the base forward to clear a conflict until that file changes again.
 */
package jetbrains.teamcity.core.shelve;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.jetbrains.annotations.NotNull;

public class ShelvedFile extends PlatformObject implements IShelvedFile {

  private static final String BASE_REVISION_PROP_NAME = "base-time";
  private static final String CHARSET_PROP_NAME = "charset";
  static final String DEFAULT_CHARSET_NAME = "UTF-8";

  private static final long serialVersionUID = 1L;
  private final IShelvedChangeSet myChangeSet;
  private final long myTime;
  private final String myPath;
  private IPath myIPath;
  private final Map<String, Object> myProperties = new HashMap<String, Object>();

  ShelvedFile(IShelvedChangeSet changeset, String path, long time, String charset) {
    myPath = path;
    myChangeSet = changeset;
    myTime = time;
    // The charset is always put into the map, so getCharset never falls back while this entry is
    // present.
    myProperties.put(CHARSET_PROP_NAME, charset);
  }

  ShelvedFile(IShelvedChangeSet changeset, String path, long time, Map<String, Object> properties) {
    // A null map means UTF-8; otherwise the map's own charset entry is used, or UTF-8 if it has
    // none.
    this(changeset, path, time, properties == null? DEFAULT_CHARSET_NAME:getCharset(properties));
    if (properties != null)
      myProperties.putAll(properties);
  }

  static String getCharset(@NotNull Map<String, Object> properties) {
    Object charset = properties.get(CHARSET_PROP_NAME);
    if (charset != null)
      return String.valueOf(charset);
    return DEFAULT_CHARSET_NAME;
  }

  @NotNull
  public IShelvedChangeSet getChangeSet() {
    return this.myChangeSet;
  }

  @NotNull
  public InputStream getContents() throws CoreException {
    return ShelveManager.getInstance().getContent(this);
  }

  @NotNull
  public IPath getOrigin() {
    // The origin path is parsed from the OS-form string on first use, then reused.
    if (this.myIPath == null) {
      this.myIPath = Path.fromOSString(this.myPath);
    }
    return this.myIPath;
  }

  public long getTime() {
    return this.myTime;
  }

  @NotNull
  public Type getType() {
    return Type.FILE;
  }

  @NotNull
  public String getName() {
    return getOrigin().lastSegment();
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof IShelvedResource)
    {
      // Identity is the pair of change set and origin, matching hashCode below.
      return this.getChangeSet().equals(((IShelvedResource)other).getChangeSet()) && 
        this.getOrigin().equals(((IShelvedResource)other).getOrigin());
    }
    return super.equals(other);
  }

  @Override
  public int hashCode() {
    return 31 * getChangeSet().hashCode() + getOrigin().hashCode();
  }

  public boolean isReadOnly() {
    return false;
  }

  public IPath getFullPath() {
    return null;
  }

  @NotNull
  public Map<String, Object> getProperties() {
    return myProperties;
  }

  // cached result of the last content comparison, keyed by the workspace file's timestamp
  private volatile long myLastConflictCheckTime = -1;
  /**
   * Read only together with the cached timestamp, and written only inside the synchronized block.
   */
  private boolean myLastConflictCheckResult = false;

  public boolean hasMergeConflict() {
    IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFile(getOrigin());
    // A missing workspace file is never a conflict.
    if (ifile == null || !ifile.exists())
      return false;
    long modificationTime = ifile.getLocalTimeStamp();
    // Only edits made after the base count. With base 1000 and a file stamp of 1000 this returns
    // false; with a stamp of 1500 it goes on to compare contents.
    if (modificationTime <= this.getBase())
      return false;
    if (myLastConflictCheckTime == modificationTime)
      return myLastConflictCheckResult;
      
    // Checks the cache again under the lock, so that two threads seeing the same new stamp compare
    // contents only once.
    synchronized(this) {
      if (myLastConflictCheckTime == modificationTime)
        return myLastConflictCheckResult;
      try {
        // Conflict means the shelved and workspace contents differ. If reading either stream
        // fails, that is logged below and counted as a conflict.
        myLastConflictCheckResult = !Util.checkStreamsContentEquals(this.getContents(), ifile.getContents());
      } catch (Exception e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Exception due to checking file \"%s\" content", this.getName()), e);
        myLastConflictCheckResult = true;
      }
      myLastConflictCheckTime = modificationTime;
      return myLastConflictCheckResult;
    }
  }

  void setBase(long baseRevisionStamp) {
    getProperties().put(BASE_REVISION_PROP_NAME, baseRevisionStamp);
  }

  long getBase() {
    // String.valueOf lets the stored value be a Long or its text form; with no stored value the
    // shelve time is the base.
    Object stamp = getProperties().get(BASE_REVISION_PROP_NAME);
    if (stamp != null)
      return Long.parseLong(String.valueOf(stamp));
    return getTime();
  }

  public void markAsMerged() {
    IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFile(getOrigin());
    // After the base is set to the file's current stamp, hasMergeConflict returns false until the
    // stamp moves past it. A save failure is only logged, and the new base stays in memory.
    if (ifile.exists()) {
      long modificationTime = ifile.getLocalTimeStamp();
      setBase(modificationTime);
      try {
        ShelveManager.getInstance().save(this);
      } catch (CoreException e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", e);
      }
    }
  }
  
  public void setContent(@NotNull InputStream content) throws CoreException {
    ShelveManager.getInstance().saveContent(this, content);
  }

  public String getCharset() throws CoreException {
    return getCharset(getProperties());
  }
}
