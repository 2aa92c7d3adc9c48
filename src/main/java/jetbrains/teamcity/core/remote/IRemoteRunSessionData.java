package jetbrains.teamcity.core.remote;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a remote run sent: its personal change id, comment, local patch and the local paths with the revisions
 * they were based on. A committer commits these paths after the personal builds succeed.
 */
public interface IRemoteRunSessionData {

	/** The id of the personal change on the server. */
	long getId();

	/**
	 * The comment the remote run was sent with.
	 */
	@NotNull
	String getComment();

	/** The local copy of the patch. */
	@Nullable
	File getFile();

	/** The absolute local paths of the files and folders sent. */
	@NotNull
	Collection<String> getPaths();

	/** The {@link org.eclipse.core.resources.IResource} type (FILE, FOLDER...) of the path. */
	int getType(@NotNull String path);

	/** The revision the path was based on. */
	@Nullable
	String getVersion(@NotNull String path);
}
