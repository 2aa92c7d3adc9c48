package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies a patch written by {@link PatcherHelper#fillPatch} (or any unified diff) to local files: each entry
 * whose file is one of the given paths (all entries when none are given) makes the file what the "+++" side says;
 * a "+++ /dev/null" entry deletes it. Hunks are matched against the current content (near their line numbers);
 * where that fails and the patch holds whole files, the file is overwritten with the new side. Relative paths are
 * taken in the base folder. The workspace is refreshed where files changed.
 */
public class LocalPatcher {
	/**
	 * Counts are optional. "@@ -5 +5,2 @@" has an old count of 1, and only a line starting with
	 * "@@ -" matches.
	 */
	private static final Pattern HUNK = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@"); //$NON-NLS-1$

	/** One hunk: its old start line (1-based) and lines with their prefix char (' ', '-', '+'). */
	private static class Hunk {
		int oldStart;
		final List<String> lines = new ArrayList<String>();

		/**
		 * side('+') gives the old content (context and removed lines), and side('-') gives the new
		 * content.
		 */
		List<String> side(char skip) {
			ArrayList<String> out = new ArrayList<String>();
			for (String line : lines) {
				if (line.charAt(0) != skip)
					out.add(line.substring(1));
			}
			return out;
		}
	}

	/** One file of the patch. */
	private static class Entry {
		String index;
		String oldPath;
		String newPath;
		boolean binary;
		final List<Hunk> hunks = new ArrayList<Hunk>();

		/**
		 * The new path comes first. /dev/null is skipped, so a deletion uses the old path, and the
		 * Index line is the last resort.
		 */
		String path() {
			if (newPath != null && !PatcherHelper.DEV_NULL.equals(newPath))
				return newPath;
			if (oldPath != null && !PatcherHelper.DEV_NULL.equals(oldPath))
				return oldPath;
			return index;
		}

		boolean isDeletion() {
			return PatcherHelper.DEV_NULL.equals(newPath);
		}
	}

	private final File myBase;
	private final File myPatch;
	private final HashSet<String> myPaths = new HashSet<String>();

	/**
	 * @param base the folder of relative paths
	 * @param patch the patch file
	 * @param paths the absolute paths to patch; empty for all
	 */
	public LocalPatcher(@NotNull File base, @Nullable File patch, @NotNull Collection<String> paths) {
		myBase = base;
		myPatch = patch;
		// Paths are made absolute so that they compare with the resolved patch paths.
		for (String path : paths)
			myPaths.add(new File(path).getAbsolutePath());
	}

	/**
	 * @throws IOException when the patch cannot be read
	 * @throws CoreException listing the entries that could not be applied (the others are)
	 */
	public void applyPatch() throws IOException, CoreException {
		if (myPatch == null || !myPatch.isFile())
			throw new IOException(String.format("The patch %s is not there any more", myPatch)); //$NON-NLS-1$
		String text = new String(Files.readAllBytes(myPatch.toPath()), PatcherHelper.UTF8);
		// Only patches carrying this header allow the whole-file overwrite fallback.
		boolean wholeFiles = text.contains(PatcherHelper.FORMAT_HEADER);
		MultiStatus problems = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, String.format(
				"Some changes of %s could not be applied", myPatch), null); //$NON-NLS-1$
		for (Entry entry : parse(text)) {
			File file = resolve(entry.path());
			// Entries outside the wanted paths are neither patched nor refreshed.
			if (file == null || (!myPaths.isEmpty() && !myPaths.contains(file.getAbsolutePath())))
				continue;
			try {
				apply(entry, file, wholeFiles);
			} catch (IOException e) {
				problems.add(Util.createStatus(IStatus.ERROR, String.format("%s: %s", file, e.getMessage()))); //$NON-NLS-1$
			}
			// The file is refreshed even after a failure.
			refresh(file);
		}
		if (!problems.isOK())
			throw new CoreException(problems);
	}

	@Nullable
	private File resolve(@Nullable String path) {
		if (path == null)
			return null;
		File file = new File(path);
		return file.isAbsolute() ? file : new File(myBase, path);
	}

	private void apply(Entry entry, File file, boolean wholeFiles) throws IOException {
		if (entry.binary)
			throw new IOException("binary files are not in the patch"); //$NON-NLS-1$
		if (entry.isDeletion()) {
			// A file that is already missing counts as deleted.
			if (file.exists() && !file.delete())
				throw new IOException("could not delete the file"); //$NON-NLS-1$
			Debug.getInstance().log(Debug.DEBUG_PATCHER, String.format("%s deleted", file)); //$NON-NLS-1$
			return;
		}
		Charset charset = PatcherHelper.charsetOf(findFile(file));
		// A missing file patches as empty, so a creating hunk such as "-0,0 +1,3" applies.
		List<String> current = file.isFile() ? PatcherHelper.lines(Files.readAllBytes(file.toPath()), charset)
				: new ArrayList<String>();
		List<String> patched = patch(current, entry.hunks);
		if (patched == null) {
			if (!wholeFiles || entry.hunks.size() != 1 || entry.hunks.get(0).oldStart > 1)
				throw new IOException("the file differs from the base of the patch"); //$NON-NLS-1$
			patched = entry.hunks.get(0).side('-');
		}
		StringBuilder out = new StringBuilder();
		// Every line keeps its own line end, so no separator is added.
		for (String line : patched)
			out.append(line);
		File parent = file.getAbsoluteFile().getParentFile();
		// Creates the folders of a new file.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("could not create " + parent); //$NON-NLS-1$
		Files.write(file.toPath(), out.toString().getBytes(charset));
		Debug.getInstance().log(Debug.DEBUG_PATCHER, String.format("%s patched", file)); //$NON-NLS-1$
	}

	/** The lines with the hunks applied in order, each found at its line or the nearest offset; null if one does not match. */
	@Nullable
	private static List<String> patch(List<String> lines, List<Hunk> hunks) {
		ArrayList<String> out = new ArrayList<String>();
		int next = 0;
		for (Hunk hunk : hunks) {
			List<String> old = hunk.side('+');
			// oldStart is 1-based. An empty old side means "insert after line N", so "@@ -3,0 +4,2
			// @@" inserts at index 3, after the third line.
			int at = find(lines, old, old.isEmpty() ? hunk.oldStart : Math.max(hunk.oldStart - 1, 0), next);
			if (at < 0)
				return null;
			out.addAll(lines.subList(next, at));
			out.addAll(hunk.side('-'));
			// The next hunk is searched only after this one, so hunks must come in file order and
			// must not overlap.
			next = at + old.size();
		}
		out.addAll(lines.subList(next, lines.size()));
		return out;
	}

	private static int find(List<String> lines, List<String> old, int expected, int from) {
		// Offsets are tried as 0, +1, -1, +2 and so on, so the nearest match wins; on a tie the
		// later position wins.
		for (int offset = 0; offset <= lines.size(); offset++) {
			for (int at : new int[] { expected + offset, expected - offset }) {
				// at >= from keeps a hunk from matching lines an earlier hunk already consumed.
				if (at >= from && at + old.size() <= lines.size() && lines.subList(at, at + old.size()).equals(old))
					return at;
			}
		}
		return -1;
	}

	/** The entries of the unified diff; the lines keep their "\n" except before "\ No newline at end of file". */
	@NotNull
	private static List<Entry> parse(String text) {
		ArrayList<Entry> out = new ArrayList<Entry>();
		// The -1 limit keeps trailing empty strings, so a patch ending in "\n" yields an empty
		// last element.
		String[] lines = text.split("\n", -1); //$NON-NLS-1$
		Entry entry = null;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith(PatcherHelper.INDEX)) {
				out.add(entry = new Entry());
				entry.index = line.substring(PatcherHelper.INDEX.length()).trim();
			} else if (line.startsWith("--- ") && i + 1 < lines.length && lines[i + 1].startsWith("+++ ")) { //$NON-NLS-1$ //$NON-NLS-2$
				// An Index line has already opened an entry with no paths; otherwise each "---"
				// pair starts a new entry.
				if (entry == null || entry.oldPath != null)
					out.add(entry = new Entry());
				entry.oldPath = diffPath(line);
				// Consumes the "+++" line.
				entry.newPath = diffPath(lines[++i]);
			} else if (line.startsWith(PatcherHelper.BINARY) && entry != null) {
				entry.binary = true;
			} else if (entry != null && HUNK.matcher(line).find()) {
				Matcher matcher = HUNK.matcher(line);
				matcher.find();
				Hunk hunk = new Hunk();
				hunk.oldStart = Integer.parseInt(matcher.group(1));
				int oldCount = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 1;
				int newCount = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 1;
				// Lines are read until both counts are used up, so hunk content starting with
				// "---" or "@@" is not taken for a header.
				while ((oldCount > 0 || newCount > 0) && i + 1 < lines.length) {
					String hunkLine = lines[++i];
					// An empty line counts as context, and its lone space is restored below.
					char kind = hunkLine.length() > 0 ? hunkLine.charAt(0) : ' ';
					// "\ No newline at end of file" counts toward neither side.
					if (kind == '\\')
						continue;
					String content = (hunkLine.length() > 0 ? hunkLine : " ") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
					if (kind == '-' || kind == ' ')
						oldCount--;
					if (kind == '+' || kind == ' ')
						newCount--;
					if (kind == '-' || kind == ' ' || kind == '+')
						hunk.lines.add(content);
					noNewline(lines, i, hunk);
				}
				entry.hunks.add(hunk);
			}
		}
		return out;
	}

	/** Drops the line end of the last hunk line when "\ No newline at end of file" follows it. */
	private static void noNewline(String[] lines, int i, Hunk hunk) {
		if (i + 1 < lines.length && lines[i + 1].startsWith("\\")) { //$NON-NLS-1$
			int last = hunk.lines.size() - 1;
			String line = hunk.lines.get(last);
			// Drops the "\n" that was added to this line when it was read.
			hunk.lines.set(last, line.substring(0, line.length() - 1));
		}
	}

	private static String diffPath(String line) {
		String path = line.substring(4);
		int tab = path.indexOf('\t');
		// A tab separates the path from a timestamp in diff headers.
		return (tab >= 0 ? path.substring(0, tab) : path).trim();
	}

	@Nullable
	private static IFile findFile(File file) {
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(
				URIUtil.toURI(Path.fromOSString(file.getAbsolutePath())));
		// Of several linked locations, the first one is used.
		return files.length > 0 ? files[0] : null;
	}

	/** Lets the workspace see the file (and a new one's folders). */
	private static void refresh(File file) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// Walks up to the nearest folder the workspace knows and refreshes it deeply, so new
		// folders appear too.
		for (File folder = file.getAbsoluteFile().getParentFile(); folder != null; folder = folder.getParentFile()) {
			IContainer[] containers = root.findContainersForLocationURI(URIUtil.toURI(Path.fromOSString(folder
					.getAbsolutePath())));
			if (containers.length > 0) {
				try {
					for (IContainer container : containers)
						container.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				} catch (CoreException e) {
					// A refresh failure is only logged; the patch still counts as applied.
					Debug.getInstance().log(Debug.DEBUG_PATCHER, e);
				}
				return;
			}
		}
	}
}
