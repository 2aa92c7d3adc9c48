/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class TCStreamUtil {
	protected TCStreamUtil() {
	}

	/**
	 * Copies every byte of the input to the output; closes neither.
	 */
	public static void writeBinary(@NotNull InputStream input, @NotNull OutputStream output) throws IOException {
		final byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
		output.flush();
	}
}
