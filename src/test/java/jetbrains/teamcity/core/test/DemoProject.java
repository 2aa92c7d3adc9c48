/*
 * Creates, once per workspace, a Java project named demo with one source class and one JUnit 3
 * style test, builds it, and returns it as an IJavaProject. Both tests in TEST fail against
 * CALCULATOR: subtract(3, 2) returns 2 - 3 = -1, not 1, and divide(6, 3) returns 6 / 3 + 1 = 3,
 * not 2. The launch tests rely on those two failures.
 */
package jetbrains.teamcity.core.test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/** For the tests of issue 6: the Java project "demo" in the workspace, holding the sources of Demo_Tests' tests. */
public class DemoProject {
	public static final String CALCULATOR = "package demo;\n\npublic class Calculator {\n\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n\n\tpublic int subtract(int a, int b) {\n\t\treturn b - a;\n\t}\n\n\tpublic int divide(int a, int b) {\n\t\treturn a / b + 1;\n\t}\n}\n";
	public static final String TEST = "package demo;\n\npublic class CalculatorTest extends junit.framework.TestCase {\n\tpublic void testSubtract() {\n\t\tassertEquals(1, new Calculator().subtract(3, 2));\n\t}\n\n\tpublic void testDivide() {\n\t\tassertEquals(2, new Calculator().divide(6, 3));\n\t}\n}\n";

	/**
	 * Synchronized together with the existence check, so only the first caller creates the
	 * project; later calls return the existing project as it is, without checking its files or its
	 * build.
	 */
	public static synchronized IJavaProject get() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID }); // configures the Java builder
			project.setDescription(description, null);
			file(project, "src/demo/Calculator.java", CALCULATOR);
			file(project, "test/demo/CalculatorTest.java", TEST);
			IJavaProject java = JavaCore.create(project);
			// Sources under src and test compile into /demo/bin against the default JRE and the
			// jar of the running IDE's org.junit bundle.
			java.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(new Path("/demo/src")),
					JavaCore.newSourceEntry(new Path("/demo/test")),
					JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath()),
					// JUnit 4.13 itself: the JUnit 4 container of Eclipse 4.34 also wants org.hamcrest 2.2, not in this IDE
					JavaCore.newLibraryEntry(new Path(FileLocator.getBundleFile(Platform.getBundle("org.junit")).getAbsolutePath()), null, null) },
					new Path("/demo/bin"), null);
			// A full build, followed by waiting for the auto-build job family, makes the class
			// files exist before get returns, so a launch right afterwards finds them compiled.
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		}
		return JavaCore.create(project);
	}

	private static void file(IProject project, String path, String content) throws Exception {
		IFile file = project.getFile(path);
		// Creates the missing folders from the first project-relative segment down to the file's
		// parent. For /demo/src/demo/Calculator.java, segmentCount is 4, so i takes 1 and 2,
		// giving src and then src/demo.
		for (int i = 1; i < file.getFullPath().segmentCount() - 1; i++) {
			IFolder folder = project.getFolder(file.getProjectRelativePath().uptoSegment(i));
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		}
		// Creating the file throws a CoreException if it already exists.
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
	}
}
