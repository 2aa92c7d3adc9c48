/*
 * Runs a shell command line in a folder, captures its output, and helps build such command lines.
 * substitute fills {name} placeholders, and quote makes a value one single-quoted shell word. run
 * starts the process and drains stdout and stderr on two daemon threads while polling for exit and
 * cancellation. It then returns a Result holding the exit code, the raw stdout bytes and stderr as
 * text.
 */
package jetbrains.teamcity.vcs.generic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.jetbrains.annotations.NotNull;

/**
 * Runs a configured command with <code>sh -c</code> in a folder and collects its output.
 */
class CommandLine {

	static class Result {
		final int exitCode;
		final byte[] out;
		final String err;

		Result(int exitCode, byte[] out, String err) {
			this.exitCode = exitCode;
			this.out = out;
			this.err = err;
		}

		/** Exit code 0 and nothing on stderr. */
		boolean isClean() {
			// Any stderr output other than whitespace makes the result unclean, even with exit
			// code 0.
			return exitCode == 0 && err.trim().length() == 0;
		}

		/** The non-empty lines of stdout, trimmed. */
		List<String> lines() {
			ArrayList<String> out = new ArrayList<String>();
			// Decodes with the platform charset and splits on LF or CRLF. Blank lines are dropped,
			// so empty output gives an empty list.
			for (String line : new String(this.out, Charset.defaultCharset()).split("\r?\n")) { //$NON-NLS-1$
				if (line.trim().length() > 0)
					out.add(line.trim());
			}
			return out;
		}
	}

	@NotNull
	static Result run(@NotNull String command, @NotNull File folder, @NotNull IProgressMonitor monitor)
			throws IOException {
		Process process = new ProcessBuilder("sh", "-c", command).directory(folder).start(); //$NON-NLS-1$ //$NON-NLS-2$
		// Closing stdin gives the command end of input at once, instead of leaving it waiting for
		// input that never comes.
		process.getOutputStream().close();
		// Both streams are drained concurrently while waiting, so a command that writes more than
		// a pipe holds cannot block on a full pipe.
		Pump out = new Pump(process.getInputStream());
		Pump err = new Pump(process.getErrorStream());
		try {
			// Polls every 100 ms, so a cancel in the monitor kills the process and throws
			// OperationCanceledException within about that time.
			while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
				if (monitor.isCanceled()) {
					process.destroy();
					throw new OperationCanceledException();
				}
			}
			// The pumps are joined after exit so every byte the process wrote is read before the
			// buffers are copied.
			out.join();
			err.join();
		} catch (InterruptedException e) {
			// On interrupt, the process is killed, the interrupt flag is restored and the failure
			// is reported as an IOException.
			process.destroy();
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		return new Result(process.exitValue(), out.myBytes.toByteArray(),
				new String(err.myBytes.toByteArray(), Charset.defaultCharset()));
	}

	/** The template with each {name} replaced by its value. */
	@NotNull
	static String substitute(@NotNull String template, @NotNull Map<String, String> values) {
		// Each key's placeholder is replaced at every occurrence with the raw value, e.g. "ls
		// {dir}" with dir=/tmp gives "ls /tmp". Values are not quoted here.
		String out = template;
		for (Map.Entry<String, String> entry : values.entrySet())
			out = out.replace("{" + entry.getKey() + "}", entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		return out;
	}

	/** The text as one shell word. */
	@NotNull
	static String quote(@NotNull String text) {
		// Each ' becomes '\'' (close the quote, an escaped quote, reopen), so it's gives
		// 'it'\''s'.
		return "'" + text.replace("'", "'\\''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static class Pump extends Thread {
		private final InputStream myIn;
		final ByteArrayOutputStream myBytes = new ByteArrayOutputStream();

		Pump(InputStream in) {
			myIn = in;
			// A daemon thread does not keep the JVM alive, and the thread starts itself on
			// construction.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				// Reads until end of stream; a read error ends the loop and keeps the bytes read
				// so far.
				for (int n; (n = myIn.read(buffer)) > 0;)
					myBytes.write(buffer, 0, n);
			} catch (IOException e) {
				// the process went away
			}
		}
	}
}
