package jetbrains.teamcity.core.util;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.PlatformObject;

/**
 * A named content that is not a workspace file (a file of a patch, a revision fetched from the server), to be
 * shown and compared like one. Subclasses give the content and take the edited one back.
 */
public abstract class AnyStorage extends PlatformObject implements IStorage {

	/**
	 * The fields are fixed at construction; only the content, through the subclass, can change.
	 */
	private final String myName;
	private final IPath myPath;
	private final boolean myReadOnly;

	/**
	 * @param name     the name shown for the content
	 * @param path     the full path of the content, <code>null</code> when it has none
	 * @param readOnly whether the content may not be changed through {@link #setContent(byte[])}
	 */
	public AnyStorage(String name, IPath path, boolean readOnly) {
		// Nothing here checks the arguments; name and path may both be null.
		myName = name;
		myPath = path;
		myReadOnly = readOnly;
	}

	public String getName() {
		return myName;
	}

	public IPath getFullPath() {
		// This may be null for content without a path, so callers must check before using it.
		return myPath;
	}

	/**
	 * This only reports the flag; setContent does not check it here, so subclasses must honour it.
	 */
	public boolean isReadOnly() {
		return myReadOnly;
	}

	/**
	 * Replaces the content, e.g. with what the user saved in a compare editor.
	 */
	public abstract void setContent(byte[] newContent) throws CoreException;

	@Override
	public String toString() {
		// The path is preferred; without one the name is used, and a null name prints as "null".
		return myPath != null ? myPath.toString() : String.valueOf(myName);
	}
}
