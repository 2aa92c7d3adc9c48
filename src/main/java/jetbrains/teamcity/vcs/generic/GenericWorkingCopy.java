package jetbrains.teamcity.vcs.generic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder (a project's) in which the configured commands of the generic provider work. The commands print one
 * path a line, relative to the folder; {file_list} stands for a file listing paths, {commit_message} for the
 * comment.
 */
class GenericWorkingCopy {

	/** What the status commands said of a path; the later ones win. */
	enum Kind {
		/**
		 * The scan runs the commands in this order (MODIFIED, then NEW, DELETED, CONFLICT). A path
		 * listed by several keeps the kind of the last one.
		 */
		MODIFIED, NEW, DELETED, CONFLICT
	}

	/** Keys of the commands, as in the preferences jetbrains.teamcity.vcs.generic.&lt;key&gt;. */
	static final String MODIFIED = "modified"; //$NON-NLS-1$
	static final String NEW = "new"; //$NON-NLS-1$
	static final String DELETED = "deleted"; //$NON-NLS-1$
	static final String CONFLICT = "conflict"; //$NON-NLS-1$
	static final String ADD = "add"; //$NON-NLS-1$
	static final String COMMIT = "commit"; //$NON-NLS-1$
	static final String FETCH_CONTENT = "fetchcontent"; //$NON-NLS-1$
	/** Prints the repository URL of the folder, or of the path appended (svn info style: "URL: ", "Revision: "). */
	static final String INFO = "url"; //$NON-NLS-1$
	/**
	 * Used when no info command is configured or it is blank.
	 */
	static final String DEFAULT_INFO = "svn info"; //$NON-NLS-1$

	/** The outgoing changes found by one {@link GenericWorkingCopy#scan}. */
	static class Status {
		/** Relative path ('/'-separated) to kind; new folders are expanded into their content. */
		final Map<String, Kind> changes;
		/** The new paths as the "new" command listed them (folders not expanded): what the add command gets. */
		final Set<String> listedNew;
		/** The failures of the "new", "deleted" and "conflict" commands: what they would list is missing. */
		final List<String> problems;

		Status(Map<String, Kind> changes, Set<String> listedNew, List<String> problems) {
			// These are read-only views over the collections scan built. scan keeps no other
			// reference to them.
			this.changes = Collections.unmodifiableMap(changes);
			this.listedNew = Collections.unmodifiableSet(listedNew);
			this.problems = Collections.unmodifiableList(problems);
		}
	}

	static class CommandException extends IOException {
		private static final long serialVersionUID = 1L;

		CommandException(String command, CommandLine.Result result) {
			super(String.format("'%s' failed (exit code %s): %s", command, result.exitCode, result.err.trim())); //$NON-NLS-1$
		}
	}

	private final File myFolder;
	private final Map<String, String> myCommands;

	GenericWorkingCopy(@NotNull File folder, @NotNull Map<String, String> commands) {
		myFolder = folder;
		myCommands = commands;
	}

	@NotNull
	File getFolder() {
		return myFolder;
	}

	/**
	 * Runs the status commands.
	 *
	 * @return the outgoing changes, or null if the folder is no working copy: the "modified" command failed or
	 *         complained there
	 */
	@Nullable
	Status scan(@NotNull IProgressMonitor monitor) throws IOException {
		String modified = command(MODIFIED);
		CommandLine.Result result = CommandLine.run(modified, myFolder, monitor);
		// A failure here means the folder is no working copy, so the other commands are not run.
		if (!result.isClean())
			return null;
		LinkedHashMap<String, Kind> changes = new LinkedHashMap<String, Kind>();
		LinkedHashSet<String> listedNew = new LinkedHashSet<String>();
		ArrayList<String> problems = new ArrayList<String>();
		put(changes, result, Kind.MODIFIED);
		// This loop order makes CONFLICT override DELETED, and DELETED override NEW, for the same
		// path.
		for (Kind kind : new Kind[] { Kind.NEW, Kind.DELETED, Kind.CONFLICT }) {
			String command = command(kind == Kind.NEW ? NEW : kind == Kind.DELETED ? DELETED : CONFLICT);
			result = CommandLine.run(command, myFolder, monitor);
			// Only the exit code counts here. A failure does not abort the scan; it is recorded,
			// and the paths that command would list are missing from the result.
			if (result.exitCode != 0) {
				problems.add(new CommandException(command, result).getMessage());
				continue;
			}
			for (String path : put(changes, result, kind)) {
				if (kind == Kind.NEW) {
					listedNew.add(path);
					// This expands a new folder. For a file, listFiles gives null and nothing is
					// added.
					putContent(changes, path);
				}
			}
		}
		return new Status(changes, listedNew, problems);
	}

	/**
	 * Returns the accepted paths in output order, each once. Lines that relative rejects are
	 * skipped.
	 */
	private Collection<String> put(Map<String, Kind> changes, CommandLine.Result result, Kind kind) {
		LinkedHashSet<String> paths = new LinkedHashSet<String>();
		for (String line : result.lines()) {
			String path = relative(line);
			if (path != null) {
				changes.put(path, kind);
				paths.add(path);
			}
		}
		return paths;
	}

	/** A new folder is listed alone: its content is new too. */
	private void putContent(Map<String, Kind> changes, String folderPath) {
		// Null for a plain file or a folder that can't be read, which ends the recursion.
		File[] children = new File(myFolder, folderPath).listFiles();
		if (children != null) {
			for (File child : children) {
				String path = folderPath + "/" + child.getName(); //$NON-NLS-1$
				changes.put(path, Kind.NEW);
				putContent(changes, path);
			}
		}
	}

	/** The path relative to the folder, '/'-separated; null for the folder itself or a path outside it. */
	@Nullable
	String relative(@NotNull String path) {
		String folder = myFolder.getAbsolutePath().replace(File.separatorChar, '/');
		String out = path.replace(File.separatorChar, '/');
		// A relative path is taken as relative to the folder. An absolute one must lie under it.
		// With folder /w/p: "/w/p/src/A.java/" gives "src/A.java", "./src" gives "src", and
		// "/w/p", "." and "../x" give null.
		if (new File(path).isAbsolute()) {
			// The trailing "/" keeps a sibling such as /w/p2 from counting as inside /w/p.
			if (!out.startsWith(folder + "/")) //$NON-NLS-1$
				return null;
			out = out.substring(folder.length() + 1);
		}
		while (out.startsWith("./")) //$NON-NLS-1$
			out = out.substring(2);
		while (out.endsWith("/")) //$NON-NLS-1$
			out = out.substring(0, out.length() - 1);
		return out.length() == 0 || out.equals(".") || out.startsWith("../") ? null : out; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs the info command for the folder, or for a path in it.
	 *
	 * @return "url" and "revision" when the output shows them ("URL: ", "Revision: " lines; else the first line
	 *         is the URL); a "Schedule: add" line makes the revision the empty one
	 */
	@NotNull
	Map<String, String> info(@Nullable String path, @NotNull IProgressMonitor monitor) throws IOException {
		String command = command(INFO);
		if (path != null)
			command += " " + CommandLine.quote(path); //$NON-NLS-1$
		CommandLine.Result result = CommandLine.run(command, myFolder, monitor);
		if (result.exitCode != 0)
			throw new CommandException(command, result);
		HashMap<String, String> out = new HashMap<String, String>();
		for (String line : result.lines()) {
			// Later lines win. Whichever of "Revision: " and "Schedule: add" comes last decides
			// the revision.
			if (line.startsWith("URL: ")) //$NON-NLS-1$
				out.put("url", line.substring(5).trim()); //$NON-NLS-1$
			else if (line.startsWith("Revision: ")) //$NON-NLS-1$
				out.put("revision", line.substring(10).trim()); //$NON-NLS-1$
			else if (line.equals("Schedule: add")) //$NON-NLS-1$
				out.put("revision", GenericSyncInfo.EMPTY_REVISION); //$NON-NLS-1$
		}
		// Fallback for commands that print only the URL: the first line is taken untrimmed. Empty
		// output gives no "url" key.
		if (!out.containsKey("url") && !result.lines().isEmpty()) //$NON-NLS-1$
			out.put("url", result.lines().get(0)); //$NON-NLS-1$
		return out;
	}

	/** The base content of the path: the fetchcontent command with the path appended. */
	@NotNull
	byte[] fetchContent(@NotNull String path, @NotNull IProgressMonitor monitor) throws IOException {
		String command = command(FETCH_CONTENT) + " " + CommandLine.quote(path); //$NON-NLS-1$
		CommandLine.Result result = CommandLine.run(command, myFolder, monitor);
		if (result.exitCode != 0)
			throw new CommandException(command, result);
		// The raw bytes of the output, not decoded.
		return result.out;
	}

	/**
	 * Adds the new ones among the paths (through the entries the "new" command listed for them), then commits the
	 * paths and those entries.
	 */
	void commit(@NotNull Collection<String> paths, @NotNull Status status, @NotNull String message,
			@NotNull IProgressMonitor monitor) throws IOException {
		LinkedHashSet<String> toAdd = new LinkedHashSet<String>();
		for (String path : paths) {
			// Only paths the scan marked NEW are added. Each goes through the listed entry
			// covering it; for example, a selected "lib/a.jar" under listed "lib" adds "lib".
			if (status.changes.get(path) == Kind.NEW) {
				for (String listed : status.listedNew) {
					// The "/" keeps "lib2/x" from matching a listed "lib".
					if (path.equals(listed) || path.startsWith(listed + "/")) //$NON-NLS-1$
						toAdd.add(listed);
				}
			}
		}
		// The commit list holds the added entries first, then the paths, each once.
		LinkedHashSet<String> toCommit = new LinkedHashSet<String>(toAdd);
		toCommit.addAll(paths);
		// The add runs before the commit. If the add fails it throws, and the commit is skipped.
		if (!toAdd.isEmpty())
			runWithList(command(ADD), toAdd, message, monitor);
		runWithList(command(COMMIT), toCommit, message, monitor);
	}

	private void runWithList(String template, Collection<String> paths, String message, IProgressMonitor monitor)
			throws IOException {
		// The list file is deleted in the finally block even when the command fails.
		File list = File.createTempFile("teamcity-files", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// One path per line, ending in "\n", in the platform default charset. The commands
			// must read the list in that encoding.
			Writer writer = new OutputStreamWriter(new FileOutputStream(list), Charset.defaultCharset());
			try {
				for (String path : paths)
					writer.write(path + "\n"); //$NON-NLS-1$
			} finally {
				writer.close();
			}
			HashMap<String, String> values = new HashMap<String, String>();
			// Both values are quoted before they are substituted into the template.
			values.put("file_list", CommandLine.quote(list.getAbsolutePath())); //$NON-NLS-1$
			values.put("commit_message", CommandLine.quote(message)); //$NON-NLS-1$
			String command = CommandLine.substitute(template, values);
			CommandLine.Result result = CommandLine.run(command, myFolder, monitor);
			if (result.exitCode != 0)
				throw new CommandException(command, result);
		} finally {
			list.delete();
		}
	}

	@NotNull
	private String command(String key) throws IOException {
		String command = myCommands.get(key);
		// A blank command counts as unset. Only the info command has a default; any other unset
		// command throws.
		if (command == null || command.trim().length() == 0) {
			if (INFO.equals(key))
				return DEFAULT_INFO;
			throw new IOException(String.format("No '%s' command is configured for the generic provider", key)); //$NON-NLS-1$
		}
		return command;
	}
}
