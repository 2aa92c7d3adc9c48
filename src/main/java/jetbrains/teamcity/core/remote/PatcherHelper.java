package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import jetbrains.teamcity.Activator;

import org.jetbrains.annotations.NotNull;

/**
 * Where patches of local changes are kept: the ones for a server under the plug-in's state location, the local
 * ones in temporary files.
 */
public class PatcherHelper {

	/** The file of the given kind (suffix) for the server at the URL, e.g. the sessions of its personal builds. */
	@NotNull
	public static File createRemotePatchFile(@NotNull String serverUrl, @NotNull String suffix) {
		String host;
		try {
			URL url = new URL(serverUrl);
			host = url.getHost() + "." + url.getPort(); //$NON-NLS-1$
		} catch (IOException e) {
			host = "server"; //$NON-NLS-1$
		}
		return new File(Activator.getDefault().getStateLocation().toFile(), host + suffix);
	}

	@NotNull
	public static File createLocalPatchFile() throws IOException {
		File file = File.createTempFile("teamcity", ".patch"); //$NON-NLS-1$ //$NON-NLS-2$
		file.deleteOnExit();
		return file;
	}
}
