/*
 * Checks two helpers of Util. writeFile must pass on an IOException raised partway through its
 * input stream, and collectResources must gather the files below synchronize-view elements. The
 * elements are dynamic proxies, so no synchronize participant is needed.
 */
package jetbrains.teamcity.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import jetbrains.teamcity.testing.IdeTestRunner;

import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.team.ui.synchronize.ISynchronizeModelElement;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Writing a downloaded stream to a file, and the files of a selection in a synchronize view. */
@RunWith(IdeTestRunner.class)
public class UtilTest {

	@Test(expected = IOException.class)
	public void aCopyThatBreaksOffIsAnError() throws Exception {
		// The stream yields three 'x' bytes and then fails, so the error comes after some data has
		// already been read.
		Util.writeFile(File.createTempFile("tc-write", ".txt"), new InputStream() {
			int n;

			public int read() throws IOException {
				if (n++ < 3)
					return 'x';
				throw new IOException("broken off");
			}
		});
	}

	@Test
	public void filesUnderAnElementSkipChildrenWithoutResource() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("sync");
		// A project element with two children: one for a.txt, and one whose getResource is null,
		// which must be left out of the result.
		ISynchronizeModelElement parent = element(project, element(project.getFile("a.txt")), element(null));
		IResource[] files = Util.collectResources(new StructuredSelection(parent), 1);
		assertEquals("[L/sync/a.txt]", Arrays.toString(files));
	}

	private static ISynchronizeModelElement element(IResource resource, IDiffElement... children) {
		// The proxy answers getResource and getChildren from the arguments and returns null for
		// any other call.
		return (ISynchronizeModelElement) Proxy.newProxyInstance(ISynchronizeModelElement.class.getClassLoader(),
				new Class<?>[] { ISynchronizeModelElement.class }, (proxy, method, args) -> "getResource".equals(method.getName()) ? resource
						: "getChildren".equals(method.getName()) ? children : null);
	}
}
