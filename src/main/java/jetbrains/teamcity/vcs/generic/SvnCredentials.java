package jetbrains.teamcity.vcs.generic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ICredential;
import jetbrains.teamcity.vcs.ICredentialProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The credentials the Subversion command-line client keeps in its auth folder (by default ~/.subversion/auth; the
 * system property <code>jetbrains.teamcity.svn.config.dir</code> names another configuration folder): one file per
 * realm in svn.simple, svn.username and svn.ssl.client-passphrase, each a hash dump ("K n", key, "V n", value ...
 * "END") holding svn:realmstring and username.
 */
class SvnCredentials {
	static final String CONFIG_DIR_PROPERTY = "jetbrains.teamcity.svn.config.dir"; //$NON-NLS-1$
	static final String TYPE = "svn"; //$NON-NLS-1$
	/**
	 * The auth subfolders scanned, one stored file per realm in each.
	 */
	private static final String[] KINDS = { "svn.simple", "svn.username", "svn.ssl.client-passphrase" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

	/** One stored file. */
	private static class Credential implements ICredential {
		private final File myFile;
		private final String myRealm;
		private final String myUsername;
		private final ICredentialProvider myProvider;

		Credential(File file, String realm, String username, ICredentialProvider provider) {
			myFile = file;
			myRealm = realm;
			myUsername = username;
			myProvider = provider;
		}

		public String getLocation() {
			return myRealm;
		}

		public String getUsername() {
			return myUsername;
		}

		public String getType() {
			return TYPE;
		}

		public ICredentialProvider getProvider() {
			return myProvider;
		}

		@Override
		public String toString() {
			return String.format("%s %s (%s)", myRealm, myUsername, myFile); //$NON-NLS-1$
		}
	}

	private final File myAuthFolder;

	SvnCredentials(@NotNull File authFolder) {
		myAuthFolder = authFolder;
	}

	/** The auth folder of the configuration folder the system property names, or of ~/.subversion. */
	@NotNull
	static File defaultAuthFolder() {
		String config = System.getProperty(CONFIG_DIR_PROPERTY);
		// An empty property counts as unset.
		File configFolder = config != null && config.length() > 0 ? new File(config) : new File(
				System.getProperty("user.home"), ".subversion"); //$NON-NLS-1$ //$NON-NLS-2$
		return new File(configFolder, "auth"); //$NON-NLS-1$
	}

	@NotNull
	Collection<ICredential> list(@NotNull ICredentialProvider provider) {
		ArrayList<ICredential> out = new ArrayList<ICredential>();
		for (String kind : KINDS) {
			File[] files = new File(myAuthFolder, kind).listFiles();
			// A missing or unreadable subfolder is skipped.
			if (files == null)
				continue;
			for (File file : files) {
				if (!file.isFile())
					continue;
				try {
					Map<String, String> values = read(file);
					String realm = values.get("svn:realmstring"); //$NON-NLS-1$
					// Files without a realm are skipped. The username is null when the file has
					// none.
					if (realm != null)
						out.add(new Credential(file, realm, values.get("username"), provider)); //$NON-NLS-1$
				} catch (IOException e) {
					Debug.getInstance().log(Debug.DEBUG_VCS, e);
				}
			}
		}
		return out;
	}

	void remove(@NotNull ICredential credential) throws CoreException {
		if (!(credential instanceof Credential))
			throw new CoreException(Util.createStatus(IStatus.ERROR, "Not a Subversion credential: " + credential)); //$NON-NLS-1$
		File file = ((Credential) credential).myFile;
		// A file that is already gone counts as removed.
		if (file.exists() && !file.delete())
			throw new CoreException(Util.createStatus(IStatus.ERROR, "Could not delete " + file)); //$NON-NLS-1$
	}

	/** The key/value pairs of a hash dump file. */
	@NotNull
	static Map<String, String> read(@NotNull File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		HashMap<String, String> out = new HashMap<String, String>();
		// A one-element array serves as a cursor that line and item both advance.
		int[] pos = { 0 };
		while (pos[0] < bytes.length) {
			String header = line(bytes, pos);
			// Parsing ends at "END" or at the end of the data, whichever comes first.
			if (header == null || header.equals("END")) //$NON-NLS-1$
				break;
			String key = item(bytes, pos, header, "K "); //$NON-NLS-1$
			// Every key is followed by a value header and its data.
			String value = item(bytes, pos, line(bytes, pos), "V "); //$NON-NLS-1$
			out.put(key, value);
		}
		return out;
	}

	@Nullable
	private static String line(byte[] bytes, int[] pos) {
		if (pos[0] >= bytes.length)
			return null;
		int start = pos[0];
		while (pos[0] < bytes.length && bytes[pos[0]] != '\n')
			pos[0]++;
		// The line excludes the '\n'. The cursor then moves past it, possibly to one beyond the
		// end, which the callers' bounds checks allow for.
		String line = new String(bytes, start, pos[0] - start, UTF8);
		pos[0]++;
		return line;
	}

	/** The item whose "K n"/"V n" header was read: n bytes then a newline. */
	private static String item(byte[] bytes, int[] pos, String header, String prefix) throws IOException {
		if (header == null || !header.startsWith(prefix))
			throw new IOException("Not a Subversion hash file: '" + header + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		int length;
		try {
			length = Integer.parseInt(header.substring(prefix.length()).trim());
		} catch (NumberFormatException e) {
			throw new IOException("Not a Subversion hash file: '" + header + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Rejects a negative length or one running past the end of the data.
		if (length < 0 || pos[0] + length > bytes.length)
			throw new IOException("Truncated Subversion hash file"); //$NON-NLS-1$
		String out = new String(bytes, pos[0], length, UTF8);
		// The +1 skips the newline after the data. For example, "K 8" then "username\n" reads 8
		// bytes and advances 9.
		pos[0] += length + 1;
		return out;
	}
}
