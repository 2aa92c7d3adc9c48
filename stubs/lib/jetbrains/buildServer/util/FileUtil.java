/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileUtil {
	protected FileUtil() {
	}

	/**
	 * Closes the stream, if any, ignoring errors.
	 */
	public static void close(@Nullable Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException ignored) {
			// nothing to do
		}
	}

	/**
	 * Copies the input to the output; closes neither.
	 */
	public static void copyStreams(@NotNull InputStream input, @NotNull OutputStream output) throws IOException {
		TCStreamUtil.writeBinary(input, output);
	}

	/**
	 * Deletes a file, or a directory with all its content.
	 *
	 * @return true when nothing is left at that path
	 */
	public static boolean delete(@Nullable File file) {
		if (file == null) return true;
		final File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * @return the lines of a UTF-8 text file
	 */
	@NotNull
	public static List<String> readFile(@NotNull File file) throws IOException {
		final List<String> lines = new ArrayList<String>();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			close(reader);
		}
		return lines;
	}

	/**
	 * Moves a file or directory; falls back to copying and deleting when a plain rename is refused.
	 *
	 * @return true when the file is at its new place
	 */
	public static boolean rename(@NotNull File from, @NotNull File to) {
		if (from.renameTo(to)) return true;
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the bytes to the file, replacing its content and creating the missing parent directories.
	 */
	public static void writeToFile(@NotNull File file, @NotNull byte[] content) throws IOException {
		final File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Cannot create directory " + parent);
		}
		final OutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		} finally {
			close(out);
		}
	}
}
