package jetbrains.teamcity.core.remote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where patches of local changes are kept: the ones for a server under the plug-in's state location, the local
 * ones too (they are applied again later, see {@link LocalPatcher}); and how they are written.
 * <p>
 * A patch is a unified diff, one entry per changed file, each entry one hunk holding the whole file (every line
 * unchanged is context), so that the content before and after can be read from the patch alone:
 *
 * <pre>
 * Index: &lt;path&gt;
 * ===================================================================
 * --- &lt;path&gt;\t(revision &lt;base revision&gt;)      (/dev/null for a new file)
 * +++ &lt;path&gt;\t(working copy)                    (/dev/null for a deleted file)
 * &#64;&#64; -1,&lt;old lines&gt; +1,&lt;new lines&gt; &#64;&#64;
 * </pre>
 *
 * "\ No newline at end of file" follows a last line without a line end. The path is the repository location
 * (remote id) in a patch for the server, the absolute local path in a local one. Contents are decoded with the
 * file's charset; the patch is UTF-8. A binary file gets an entry without hunk (it is not sent).
 */
public class PatcherHelper {
	static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$
	static final String INDEX = "Index: "; //$NON-NLS-1$
	static final String SEPARATOR = "==================================================================="; //$NON-NLS-1$
	static final String DEV_NULL = "/dev/null"; //$NON-NLS-1$
	static final String NO_NEWLINE = "\\ No newline at end of file"; //$NON-NLS-1$
	static final String BINARY = "Cannot display: file marked as a binary type."; //$NON-NLS-1$
	/** The header line telling that each hunk holds its whole file. */
	static final String FORMAT_HEADER = "Patch-Format: unified diff, whole-file hunks"; //$NON-NLS-1$
	private static final String USER_HEADER = "User: "; //$NON-NLS-1$
	private static final String DATE_HEADER = "Date: "; //$NON-NLS-1$
	private static final String LOCAL_PATCHES = "local-patches"; //$NON-NLS-1$
	/**
	 * This caps the (n+1) x (m+1) int table of writeMiddle. For example, 2000 x 2000 changed lines
	 * is 4,000,000 cells, about 16 MB. Above the cap, the middle is written as all removed, then
	 * all added.
	 */
	private static final long MAX_LCS_CELLS = 4000000;

	/** The file of the given kind (suffix) for the server at the URL, e.g. the sessions of its personal builds. */
	@NotNull
	public static File createRemotePatchFile(@NotNull String serverUrl, @NotNull String suffix) {
		String host;
		try {
			URL url = new URL(serverUrl);
			// The name is host.port, so two servers on one host but different ports get separate
			// files. The port is -1 when the URL names none.
			host = url.getHost() + "." + url.getPort(); //$NON-NLS-1$
		} catch (IOException e) {
			// A malformed URL (MalformedURLException is an IOException) makes every such server
			// share the file "server" + suffix.
			host = "server"; //$NON-NLS-1$
		}
		return new File(Activator.getDefault().getStateLocation().toFile(), host + suffix);
	}

	/** A new file for the local patch of a remote run, kept under the state location (it outlives the session). */
	@NotNull
	public static File createLocalPatchFile() throws IOException {
		File folder = new File(Activator.getDefault().getStateLocation().toFile(), LOCAL_PATCHES);
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Could not create " + folder); //$NON-NLS-1$
		// The temp-file name is unique within the folder; nothing here deletes it.
		return File.createTempFile("teamcity", ".patch", folder); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The patcher that applies the local patch of the session to the files it names (relative ones in the folder). */
	@NotNull
	public static LocalPatcher createPatcher(@NotNull File folder, @NotNull IRemoteRunSessionData data) {
		return new LocalPatcher(folder, data.getFile(), data.getPaths());
	}

	/**
	 * Writes the patch of the outgoing changes of the tree that a remote run can send (those whose SyncInfo is an
	 * {@link ITCSyncInfo} with a remote resource), the base contents coming from the remote-run providers.
	 *
	 * @param remote true for the patch the server gets (paths are remote ids), false for the local one
	 * @param userId the user the patch is made for, noted in its header
	 * @throws CoreException when a content cannot be read, or there is nothing to send
	 */
	public static void fillPatch(@NotNull TCWorkspaceRemoteRunProvider provider, @NotNull File file, boolean remote,
			long userId, @NotNull SyncInfoTree tree, @NotNull IProgressMonitor monitor) throws CoreException {
		SyncInfo[] infos = tree.getSyncInfos();
		SubMonitor progress = SubMonitor.convert(monitor, "Making the patch", infos.length); //$NON-NLS-1$
		int entries = 0;
		try {
			// This overwrites any earlier patch. The patch is always UTF-8, whatever the files'
			// own charsets.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF8);
			try {
				writer.write(String.format("%s%s\n", USER_HEADER, userId)); //$NON-NLS-1$
				writer.write(String.format("%s%s\n", DATE_HEADER, new Date())); //$NON-NLS-1$
				// The blank line separates the headers from the first Index entry.
				writer.write(FORMAT_HEADER + "\n\n"); //$NON-NLS-1$
				for (SyncInfo info : infos) {
					progress.subTask(info.getLocal().getFullPath().toString());
					// Only entries actually written are counted, binary ones included.
					if (writeEntry(provider, writer, remote, info, progress.split(1)))
						entries++;
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new CoreException(Util.createStatus(IStatus.ERROR, e));
		}
		// The file, holding only headers, is still left on disk when this throws.
		if (entries == 0)
			throw new CoreException(Util.createStatus(IStatus.ERROR, "None of the changes can be sent: their repository locations are unknown")); //$NON-NLS-1$
	}

	/** @return false when the change is not sendable (no file, or no remote resource) */
	private static boolean writeEntry(TCWorkspaceRemoteRunProvider provider, Writer writer, boolean remote,
			SyncInfo info, IProgressMonitor monitor) throws IOException, CoreException {
		IResource local = info.getLocal();
		// Folders and changes without a remote resource give no entry.
		if (!(info instanceof ITCSyncInfo) || ((ITCSyncInfo) info).getRemoteResource() == null
				|| local.getType() != IResource.FILE)
			return false;
		ITCSyncInfo tcInfo = (ITCSyncInfo) info;
		IPath location = Util.getLocation(local);
		if (location == null)
			return false;
		String path = remote ? tcInfo.getRemoteID() : location.toFile().getAbsolutePath();
		int change = SyncInfo.getChange(info.getKind());
		String revision = tcInfo.getRevision();
		// A change without a base variant is written as an addition.
		boolean added = change == SyncInfo.ADDITION || info.getBase() == null;
		byte[] before = added ? null : getBaseContent(provider, info, monitor);
		// An unreadable base is forgiven only when the revision is empty; the change then counts
		// as new.
		if (before == null && !added && isEmptyRevision(revision))
			added = true;
		else if (before == null && !added)
			throw new CoreException(Util.createStatus(IStatus.ERROR, String.format("Could not get the base content of %s", location))); //$NON-NLS-1$
		File ioFile = location.toFile();
		// A deletion, or a file gone from disk, has no after content, so its +++ line names
		// /dev/null.
		byte[] after = change == SyncInfo.DELETION || !ioFile.isFile() ? null : Files.readAllBytes(ioFile.toPath());
		// With neither side present there is nothing to diff, and the change is not counted.
		if (before == null && after == null)
			return false;

		writer.write(INDEX + path + "\n"); //$NON-NLS-1$
		writer.write(SEPARATOR + "\n"); //$NON-NLS-1$
		// A binary entry has only the Index and separator lines, with no ---/+++ lines or hunk.
		if (isBinary(before) || isBinary(after)) {
			writer.write(BINARY + "\n"); //$NON-NLS-1$
			Debug.getInstance().log(Debug.DEBUG_PATCHER, String.format("Binary file %s is not sent", location)); //$NON-NLS-1$
			return true;
		}
		Charset charset = charsetOf(local);
		writer.write(String.format("--- %s\t(revision %s)\n", before == null ? DEV_NULL : path, //$NON-NLS-1$
				revision != null ? revision : Constants.EMPTY_REVISION));
		writer.write(String.format("+++ %s\t(working copy)\n", after == null ? DEV_NULL : path)); //$NON-NLS-1$
		writeHunk(writer, lines(before, charset), lines(after, charset));
		return true;
	}

	private static boolean isEmptyRevision(String revision) {
		return revision == null || Constants.EMPTY_REVISION.equals(revision) || Constants.EMPTY_REVISION_0.equals(revision);
	}

	/**
	 * The base content through the provider: the SyncInfo's {@link ITCResourceContentProvider}, else the base
	 * variant's storage. Null when a new file's base cannot be had.
	 */
	@Nullable
	private static byte[] getBaseContent(TCWorkspaceRemoteRunProvider provider, SyncInfo info, IProgressMonitor monitor)
			throws CoreException, IOException {
		// The SyncInfo's own content provider comes first, then the subscriber's current SyncInfo
		// for the resource, then the base variant's storage.
		ITCResourceContentProvider content = info.getAdapter(ITCResourceContentProvider.class);
		if (content == null) {
			SyncInfo current = provider.getSubscriber().getSyncInfo(info.getLocal());
			if (current != null)
				content = current.getAdapter(ITCResourceContentProvider.class);
		}
		try {
			if (content != null)
				return readAll(content.getContent());
			IResourceVariant base = info.getBase();
			IStorage storage = base != null ? base.getStorage(monitor) : null;
			return storage != null ? readAll(storage.getContents()) : null;
		} catch (CoreException e) {
			// The read error is logged and swallowed only for an empty revision; otherwise it
			// propagates.
			if (isEmptyRevision(((ITCSyncInfo) info).getRevision())) {
				Debug.getInstance().log(Debug.DEBUG_PATCHER, e);
				return null;
			}
			throw e;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop ends when read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@NotNull
	static Charset charsetOf(@Nullable IResource resource) {
		if (resource instanceof IFile) {
			try {
				// The charset lookup can fail, either with a CoreException or with an unknown or
				// unsupported charset name. Each failure is logged and falls back to UTF-8.
				return Charset.forName(((IFile) resource).getCharset());
			} catch (Exception e) {
				Debug.getInstance().log(Debug.DEBUG_PATCHER, e);
			}
		}
		return UTF8;
	}

	private static boolean isBinary(byte[] content) {
		if (content == null)
			return false;
		// Only the first 8000 bytes are searched for a zero byte, so a zero byte later does not
		// make the file binary.
		for (int i = 0; i < Math.min(content.length, 8000); i++) {
			if (content[i] == 0)
				return true;
		}
		return false;
	}

	/** The lines of the content, each with its line end ("\n"; the last may have none). */
	@NotNull
	static List<String> lines(@Nullable byte[] content, @NotNull Charset charset) {
		ArrayList<String> out = new ArrayList<String>();
		if (content == null)
			return out;
		// Lines are split on '\n' only and keep it, so "\r\n" leaves the '\r' in the line. For
		// example, "a\nb" gives ["a\n", "b"], "a\n" gives ["a\n"], and "" gives [].
		String text = new String(content, charset);
		int start = 0;
		for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1)
			out.add(text.substring(start, end + 1));
		if (start < text.length())
			out.add(text.substring(start));
		return out;
	}

	/** One hunk over the whole of both: the common lines as context, the others removed or added. */
	private static void writeHunk(Writer writer, List<String> before, List<String> after) throws IOException {
		if (before.isEmpty() && after.isEmpty())
			return;
		// A side with no lines starts at 0, as unified diffs require. A new 3-line file gives "@@
		// -0,0 +1,3 @@".
		writer.write(String.format("@@ -%s,%s +%s,%s @@\n", before.isEmpty() ? 0 : 1, before.size(), //$NON-NLS-1$
				after.isEmpty() ? 0 : 1, after.size()));
		int prefix = 0;
		// The common prefix and suffix are trimmed so the LCS table covers only the changed
		// middle.
		while (prefix < before.size() && prefix < after.size() && before.get(prefix).equals(after.get(prefix)))
			prefix++;
		int suffix = 0;
		// The suffix is bounded by size - prefix so it never overlaps the prefix. For [a,b,c]
		// against [a,c], the prefix is 1, the suffix is 1, and the middle is [b] against [].
		while (suffix < before.size() - prefix && suffix < after.size() - prefix
				&& before.get(before.size() - 1 - suffix).equals(after.get(after.size() - 1 - suffix)))
			suffix++;
		for (int i = 0; i < prefix; i++)
			writeLine(writer, ' ', before.get(i));
		writeMiddle(writer, before.subList(prefix, before.size() - suffix), after.subList(prefix, after.size() - suffix));
		for (int i = before.size() - suffix; i < before.size(); i++)
			writeLine(writer, ' ', before.get(i));
	}

	/** The changed middle part, by longest common subsequence when small enough, else all removed then added. */
	private static void writeMiddle(Writer writer, List<String> before, List<String> after) throws IOException {
		int n = before.size(), m = after.size();
		// The multiplication is done in long so that large line counts cannot overflow int.
		if ((long) n * m > MAX_LCS_CELLS) {
			for (String line : before)
				writeLine(writer, '-', line);
			for (String line : after)
				writeLine(writer, '+', line);
			return;
		}
		int[][] common = new int[n + 1][m + 1];
		// common[i][j] is the LCS length of before[i..] and after[j..]. Row n and column m stay 0.
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--)
				common[i][j] = before.get(i).equals(after.get(j)) ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j],
						common[i][j + 1]);
		}
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && before.get(i).equals(after.get(j))) {
				writeLine(writer, ' ', before.get(i++));
				j++;
			} else if (j >= m || (i < n && common[i + 1][j] >= common[i][j + 1])) {
				writeLine(writer, '-', before.get(i++));
			} else {
				writeLine(writer, '+', after.get(j++));
			}
		}
	}

	private static void writeLine(Writer writer, char prefix, String line) throws IOException {
		writer.write(prefix);
		writer.write(line);
		// Only a last line can lack "\n". It still gets a line end, then the no-newline marker.
		if (!line.endsWith("\n")) //$NON-NLS-1$
			writer.write("\n" + NO_NEWLINE + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
