package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session data filled path by path: by RemoteRunScheduleJob for the whole remote run, and by
 * TCWorkspaceRemoteRunProvider for the share of each committer.
 */
public class MutableRemoteRunSessionData implements IRemoteRunSessionData, Serializable {
	/**
	 * Only the id, comment, file and the two path maps are serialized; the IResource passed to
	 * addPath is not kept, only its int type.
	 */
	private static final long serialVersionUID = 1L;

	private final long myId;
	private final String myComment;
	private final File myFile;
	/**
	 * Both maps are keyed by the same path, and getPaths lists them in the order first added.
	 * Adding a path again replaces its version and type but keeps its position.
	 */
	private final LinkedHashMap<String, String> myVersions = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, Integer> myTypes = new LinkedHashMap<String, Integer>();

	public MutableRemoteRunSessionData(long id, @Nullable String comment, @Nullable File file) {
		myId = id;
		myComment = comment;
		myFile = file;
	}

	/**
	 * @param path the absolute local path
	 * @param version the revision it was based on
	 * @param resource the workspace resource at the path; only its type is kept
	 */
	public void addPath(@NotNull String path, @Nullable String version, @NotNull IResource resource) {
		myVersions.put(path, version);
		myTypes.put(path, resource.getType());
	}

	public long getId() {
		return myId;
	}

	public String getComment() {
		// A null comment reads as an empty string, so callers never get null here.
		return myComment != null ? myComment : ""; //$NON-NLS-1$
	}

	public File getFile() {
		return myFile;
	}

	public Collection<String> getPaths() {
		// This is a read-only view, not a copy, so paths added later show up in it.
		return Collections.unmodifiableCollection(myVersions.keySet());
	}

	public int getType(String path) {
		Integer type = myTypes.get(path);
		// A path never added counts as a file.
		return type != null ? type : IResource.FILE;
	}

	public String getVersion(String path) {
		return myVersions.get(path);
	}
}
