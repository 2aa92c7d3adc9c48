package jetbrains.teamcity.core.remote;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * The content a local change is compared with (its base in the repository). An outgoing SyncInfo may adapt to it.
 */
public interface ITCResourceContentProvider {

	/**
	 * Fails with a CoreException when the base content cannot be read.
	 */
	InputStream getContent() throws CoreException;
}
