/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.activation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.ProcessManager;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.TCStreamUtil;
import jetbrains.buildServer.xmlrpc.RemoteCallException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries out what a browser asks the IDE to do through the {@link HttpActivationServer}. A request with
 * <ul>
 * <li><code>file</code> (and <code>line</code>) opens a file: {@link #activateFile};</li>
 * <li><code>buildId</code> (and <code>testId</code>) shows the tests of a build: {@link #activateTest};</li>
 * <li><code>modId</code> (and <code>personal</code>) downloads the patch of a change: {@link #accept} receives a
 * {@link PatchLoader} that fetches <code>&lt;server&gt;/downloadPatch.html?modId=..&amp;personal=..</code>.</li>
 * </ul>
 */
public abstract class ActivatorBase {

	/**
	 * Runs the download of a patch.
	 */
	public interface TaskScheduler {
		void schedule(@NotNull Runnable task);
	}

	/**
	 * Receives a downloaded patch.
	 */
	public interface PatchConsumer {
		/**
		 * @param patchFile the local copy of the patch
		 * @param patchUrl where it came from: <code>...downloadPatch.html?modId=&lt;id&gt;&amp;personal=&lt;true|false&gt;</code>
		 */
		void consumePatch(@NotNull File patchFile, @NotNull URL patchUrl) throws IOException;
	}

	/**
	 * Downloads the patch of one change from the server of a {@link ProcessManager}.
	 */
	public class PatchLoader {
		private final long myChangeId;
		private final boolean myPersonal;
		private volatile boolean myScheduled;

		PatchLoader(long changeId, boolean personal) {
			myChangeId = changeId;
			myPersonal = personal;
		}

		public long getChangeId() {
			return myChangeId;
		}

		public boolean isPersonal() {
			return myPersonal;
		}

		boolean isScheduled() {
			return myScheduled;
		}

		/**
		 * Schedules the download with the scheduler; the download runs as an action of the process manager (its
		 * errors become the snapshot's problem) and hands the patch to the consumer.
		 */
		public void loadPatch(@NotNull TaskScheduler scheduler, @NotNull final ProcessManager processManager, @NotNull final String username,
							  @NotNull final String password, @NotNull final PatchConsumer consumer) {
			myScheduled = true;
			scheduler.schedule(new Runnable() {
				public void run() {
					processManager.performAction(new Runnable() {
						public void run() {
							download(processManager, username, password, consumer);
						}
					}, "Downloading patch of change " + myChangeId, ConnectionStatusListener.ErrorProcessingKind.IGNORE);
				}
			});
		}

		private void download(@NotNull ProcessManager processManager, @NotNull String username, @NotNull String password, @NotNull PatchConsumer consumer) {
			final String serverUrl = processManager.getServerUrl();
			if (serverUrl == null) {
				throw new IllegalStateException("Not connected to a TeamCity server");
			}
			File file = null;
			try {
				final String root = serverUrl.trim().endsWith("/") ? serverUrl.trim() : serverUrl.trim() + "/";
				final URL patchUrl = new URL(root + "downloadPatch.html?modId=" + myChangeId + "&personal=" + myPersonal);
				final GetMethod get = new GetMethod(patchUrl.toString());
				get.setRequestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
				file = File.createTempFile("teamcity-patch-" + myChangeId + "-", ".patch");
				file.deleteOnExit();
				try {
					final int status = new HttpClient().executeMethod(get);
					if (status == 401 || status == 403) {
						throw new AuthenticationFailedException("The server " + serverUrl + " refused the patch download for " + username);
					}
					if (status != 200) {
						throw new RemoteCallException("Cannot download " + patchUrl + ": HTTP " + status + " " + get.getStatusText());
					}
					final InputStream in = get.getResponseBodyAsStream();
					final OutputStream out = new FileOutputStream(file);
					try {
						if (in != null) {
							TCStreamUtil.writeBinary(in, out);
						}
					} finally {
						FileUtil.close(out);
						FileUtil.close(in);
					}
				} finally {
					get.releaseConnection();
				}
				final File suggested = suggestPatchFileName(file);
				if (suggested != null && !suggested.equals(file) && FileUtil.rename(file, suggested)) {
					file = suggested;
				}
				consumer.consumePatch(file, patchUrl);
			} catch (IOException e) {
				if (file != null) {
					FileUtil.delete(file);
				}
				throw new RemoteCallException("Cannot download the patch of change " + myChangeId + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Opens a file. Parameters: <code>file</code> (a path, '/' separated), <code>line</code> (optional, 1-based).
	 * Must answer the connection.
	 */
	protected abstract void activateFile(Map<String, String> params, HttpActivationServer.Connection connection);

	/**
	 * Shows the tests of a build. Parameters: <code>buildId</code>, <code>testId</code> (optional).
	 * Must answer the connection.
	 */
	protected abstract void activateTest(Map<String, String> params, HttpActivationServer.Connection connection);

	/**
	 * A patch is offered: start its loader when the IDE is logged in.
	 */
	protected abstract void accept(PatchLoader loader);

	/**
	 * @param content the downloaded patch, in a temporary file
	 * @return where the patch should be kept, <code>null</code> to leave it where it is
	 */
	@Nullable
	protected abstract File suggestPatchFileName(File content);

	/**
	 * Dispatches a request of the browser (see the class comment); answers <code>false</code> to requests it does
	 * not understand.
	 */
	void activate(@NotNull Map<String, String> params, @NotNull HttpActivationServer.Connection connection) {
		if (params.containsKey("file")) {
			activateFile(params, connection);
		} else if (params.containsKey("buildId") || params.containsKey("testId")) {
			activateTest(params, connection);
		} else if (params.containsKey("modId")) {
			final long changeId;
			try {
				changeId = Long.parseLong(params.get("modId").trim());
			} catch (NumberFormatException e) {
				connection.writeResponse(false);
				return;
			}
			final PatchLoader loader = new PatchLoader(changeId, "true".equalsIgnoreCase(params.get("personal")));
			accept(loader);
			connection.writeResponse(loader.isScheduled());
		} else {
			connection.writeResponse(false);
		}
	}
}
