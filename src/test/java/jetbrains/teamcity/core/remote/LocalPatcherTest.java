/*
 * Checks that LocalPatcher applies a unified diff to files in a temporary directory, and that
 * RemoteRunManager2 closes the file it reads a saved remote-run context from.
 */
package jetbrains.teamcity.core.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.util.Collections;

import jetbrains.teamcity.testing.IdeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A patch applied to local files, and the remote-run context stored beside a personal change. */
@RunWith(IdeTestRunner.class)
public class LocalPatcherTest {

	@Test
	public void aHunkWithoutContextInsertsAfterItsOldLine() throws Exception {
		File dir = Files.createTempDirectory("tc-patch").toFile();
		Files.write(new File(dir, "a.txt").toPath(), "one\ntwo\nthree\n".getBytes(StandardCharsets.UTF_8));
		File patch = new File(dir, "p.diff");
		Files.write(patch.toPath(), "--- a.txt\n+++ a.txt\n@@ -2,0 +3 @@\n+added\n".getBytes(StandardCharsets.UTF_8));
		new LocalPatcher(dir, patch, Collections.<String>emptyList()).applyPatch();
		assertEquals("one\ntwo\nadded\nthree\n", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void loadingAStoredContextLeavesNoFileOpen() throws Exception {
		// nanoTime gives an id unlikely to clash with contexts saved by earlier runs.
		long id = System.nanoTime();
		RemoteRunManager2.save(id, new BaseRemoterunContext());
		assertNotNull(RemoteRunManager2.load(id));
		// Lists this process's open descriptors through /proc/self/fd, so the check works only
		// where that Linux directory exists; any descriptor still pointing at the context file
		// fails the test.
		try (DirectoryStream<java.nio.file.Path> fds = Files.newDirectoryStream(new File("/proc/self/fd").toPath())) {
			for (java.nio.file.Path fd : fds) {
				String target = Files.isSymbolicLink(fd) ? Files.readSymbolicLink(fd).toString() : "";
				assertFalse(target, target.endsWith(".ITCRemoterunContext." + id));
			}
		}
	}
}
