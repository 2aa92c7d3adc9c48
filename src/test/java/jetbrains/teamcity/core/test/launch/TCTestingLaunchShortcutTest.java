/*
 * Runs TCTestingLaunchShortcut's launch job for failed tests of builds served by StandIn, against
 * the demo project, and checks both the launch configuration it writes and the JUnit sessions that
 * follow. A TestRunListener registered in each test gathers finished sessions into a thread-safe
 * list, which the tests poll until the expected count arrives. Cleanup removes the listener,
 * deletes every configuration of the TeamCity launch type and logs out, so the configuration
 * counts start from zero in each test.
 */
package jetbrains.teamcity.core.test.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.Build;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.test.DemoProject;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.junit.JUnitCore;
import org.eclipse.jdt.junit.TestRunListener;
import org.eclipse.jdt.junit.model.ITestCaseElement;
import org.eclipse.jdt.junit.model.ITestElement;
import org.eclipse.jdt.junit.model.ITestElementContainer;
import org.eclipse.jdt.junit.model.ITestRunSession;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Running a build's failed tests locally: the launch configuration of type jetbrains.teamcity.core.launch, run by JUnit. */
@RunWith(IdeTestRunner.class)
public class TCTestingLaunchShortcutTest {
	/**
	 * JUnit's listener thread writes this list while the test thread polls it, hence
	 * copy-on-write.
	 */
	private final List<ITestRunSession> mySessions = new CopyOnWriteArrayList<ITestRunSession>();
	private final TestRunListener myListener = new TestRunListener() {
		@Override
		public void sessionFinished(ITestRunSession session) {
			mySessions.add(session);
		}
	};

	@After
	public void cleanUp() throws Exception {
		JUnitCore.removeTestRunListener(myListener);
		for (ILaunchConfiguration config : configs()) {
			config.delete();
		}
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void failedTestsRunLocallyWithJUnitAndTheConfigurationIsReused() throws Exception {
		// The demo project must exist and be compiled before a launch can run its tests.
		DemoProject.get();
		StandIn.login("admin", "admin");
		JUnitCore.addTestRunListener(myListener);
		Build build = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(102);
		launch(build, "demo.CalculatorTest.testDivide", "demo.CalculatorTest.testSubtract");

		assertEquals(1, configs().length);
		ILaunchConfiguration config = configs()[0];
		// The name is "Tests-" plus the first test's name, followed by ",..." for the second test.
		assertEquals("Tests-demo.CalculatorTest.testDivide,...", config.getName());
		assertEquals("demo", config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""));
		assertEquals("jetbrains.teamcity.core.launch.launcher.junit", config.getAttribute("jetbrains.teamcity.core.launch.launcher", ""));
		assertEquals("-Dtest.groups=unit ", config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
		assertEquals(Collections.singletonMap("LANG", "C.UTF-8"),
				config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Collections.<String, String>emptyMap()));

		// A JUnit run in a new JVM can be slow, hence the two-minute wait.
		StandIn.waitFor("the JUnit run", 120000, () -> mySessions.size() == 1);
		// The JUnit result view opens asynchronously after the session has finished.
		StandIn.waitFor("Eclipse's JUnit view", 10000, () -> junitView() != null);
		ITestRunSession session = mySessions.get(0);
		// getTestResult(true) includes the children, so a single failure makes the whole session
		// FAILURE.
		assertEquals(ITestElement.Result.FAILURE, session.getTestResult(true));
		assertEquals("demo", session.getLaunchedProject().getElementName());
		assertEquals(new TreeSet<String>(Arrays.asList("testDivide", "testSubtract")), failed(session, new TreeSet<String>()));

		// The same two tests in the other order reuse the existing configuration, so there is
		// still only one.
		launch(build, "demo.CalculatorTest.testSubtract", "demo.CalculatorTest.testDivide");
		assertEquals(1, configs().length);
		StandIn.waitFor("the second JUnit run", 120000, () -> mySessions.size() == 2);
	}

	@Test
	public void oneTestOfAnotherBuildRunsAloneInItsOwnConfiguration() throws Exception {
		DemoProject.get();
		StandIn.login("admin", "admin");
		JUnitCore.addTestRunListener(myListener);
		// Edits Demo_Build's parameters in StandIn's state directly; the value with a space checks
		// how the VM argument is quoted.
		Map<String, String> params = StandIn.server().getState().configs.get("Demo_Build").params;
		params.put("system.data.dir", "/tmp/my data");
		try {
			launch(Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(102), "demo.CalculatorTest.testDivide");
			StandIn.waitFor("the JUnit run", 120000, () -> mySessions.size() == 1);
			assertEquals(Collections.singleton("testDivide"), failed(mySessions.get(0), new TreeSet<String>()));
			// Build 101 is another build, and the test expects it to get its own configuration,
			// which makes two.
			launch(Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(101), "demo.CalculatorTest.testDivide");
		} finally {
			// Removed even when a launch fails, so the parameter does not stay in the server
			// state.
			params.remove("system.data.dir");
		}
		StandIn.waitFor("the second JUnit run", 120000, () -> mySessions.size() == 2);
		assertEquals(2, configs().length);
		// The two configurations can come back in either order, so the test picks whichever one
		// has a name starting with "Build".
		ILaunchConfiguration config = configs()[0].getName().startsWith("Build") ? configs()[0] : configs()[1];
		// parseArguments splits the VM arguments the way a command line would, so a quoted
		// "/tmp/my data" stays one argument; comparing sets ignores the order.
		assertEquals(new TreeSet<String>(Arrays.asList("-Dbuild.mode=release", "-Ddata.dir=/tmp/my data")), new TreeSet<String>(
				Arrays.asList(DebugPlugin.parseArguments(config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "")))));
	}

	private static void launch(Build build, String... tests) throws InterruptedException {
		Job job = TCTestingLaunchShortcut.createLaunchJob(build, tests, ILaunchManager.DEBUG_MODE);
		job.schedule();
		// join waits for the job to end; the job's result must be OK, and its status text serves
		// as the assertion message.
		job.join();
		assertTrue(String.valueOf(job.getResult()), job.getResult().isOK());
	}

	private static Object junitView() {
		try {
			// findView has to be called on the UI thread.
			return StandIn.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView("org.eclipse.jdt.junit.ResultView"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks the run tree recursively, adding the method names of failed leaf cases to names and
	 * returning that set; getTestResult(false) looks at the element itself only.
	 */
	private static Set<String> failed(ITestElementContainer container, Set<String> names) {
		for (ITestElement child : container.getChildren()) {
			if (child instanceof ITestElementContainer) {
				failed((ITestElementContainer) child, names);
			} else if (child.getTestResult(false) == ITestElement.Result.FAILURE) {
				names.add(((ITestCaseElement) child).getTestMethodName());
			}
		}
		return names;
	}

	private static ILaunchConfiguration[] configs() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Only configurations of the TeamCity launch type are counted and deleted.
		return manager.getLaunchConfigurations(manager.getLaunchConfigurationType("jetbrains.teamcity.core.launch"));
	}
}
