/*
 * Runs the tests checked in a launch configuration. It rewrites a working copy with the attributes
 * that either the JUnit or the TestNG launcher reads, then hands the launch to that launcher's
 * delegate, which is loaded by class name at run time. A runner attribute picks the branch and
 * defaults to JUnit. The checked tests are fully qualified method names split at their last dot
 * into class and method.
 */
package jetbrains.teamcity.core.test.launch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;

public class TCTestingLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {
	public TCTestingLaunchConfigurationDelegate() {}

	/**
	 * Wraps the configuration and mode in a pending launch whose job does nothing and reports OK.
	 */
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException
	{

		return new DebugUIPlugin.PendingLaunch(configuration, mode, new Job("TC debug launch job")
		{
			protected IStatus run(IProgressMonitor monitor)
			{
				return Status.OK_STATUS;
			}
		});
	}

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		try {

			// When the attribute is missing, the JUnit value is used. Any value other than the
			// JUnit one takes the TestNG branch.
			String runner = configuration.getAttribute("jetbrains.teamcity.core.launch.launcher", "jetbrains.teamcity.core.launch.launcher.junit");

			ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
			LaunchConfigurationDelegate delegate;
			if ("jetbrains.teamcity.core.launch.launcher.junit".equals(runner)) {
				initForJUnit(configuration, wc);
				// Loaded by name through reflection. If the class is missing or cannot be
				// instantiated, the exception is caught below and becomes a CoreException.
				delegate = (LaunchConfigurationDelegate) Class.forName("org.eclipse.jdt.junit.launcher.JUnitLaunchConfigurationDelegate").newInstance();
			} else {
				initForTestNG(wc);
				delegate = (LaunchConfigurationDelegate) Class.forName("org.testng.eclipse.launch.TestNGLaunchConfigurationDelegate").newInstance();
			}

			// Saved before delegating, so the delegate sees the attributes the init method just
			// wrote.
			wc.doSave();
			delegate.launch(wc, mode, launch, monitor);
		} catch (Exception e) {
			throw new CoreException(Util.createStatus(e));
		}
	}

	/**
	 * Uses only the first checked name to find the class. For example, ["a.b.T.m1"] sets MAIN_TYPE
	 * to "a.b.T" and TESTNAME to "m1". With two or more entries, TESTNAME becomes null, so the
	 * whole class of the first entry runs. An empty list leaves the working copy unchanged.
	 */
	private void initForJUnit(ILaunchConfiguration configuration, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {

		List<String> testsForRunningFQN = workingCopy.getAttribute("jetbrains.teamcity.core.launch.tests.checked", Collections.<String> emptyList());
		if (!testsForRunningFQN.isEmpty()) {

			String fqn = testsForRunningFQN.get(0);

			int lastDotPos = fqn.lastIndexOf(".");

			// For a name without a dot, lastDotPos is -1 and substring throws, which launch turns
			// into a CoreException.
			String classFqnName = fqn.substring(0, lastDotPos);

			workingCopy.setAttribute("org.eclipse.jdt.launching.MAIN_TYPE", classFqnName); //$NON-NLS-1$
			workingCopy.setAttribute("org.eclipse.jdt.junit.TESTNAME", testsForRunningFQN.size() == 1 ? fqn.substring(lastDotPos + 1) : null); //$NON-NLS-1$

			String jUnitKind = getJUnitKind(workingCopy);
			workingCopy.setAttribute("org.eclipse.jdt.junit.TEST_KIND", jUnitKind); //$NON-NLS-1$
		}

	}

	/**
	 * A TEST_KIND already present in the configuration wins. Otherwise, if JUnit 4 is available,
	 * it scans the project's binary package roots in order and returns the junit3 or junit4 loader
	 * id for the first path that contains "org.junit_3" or "org.junit_4". In every other case it
	 * returns the junit4 loader id.
	 */
	private String getJUnitKind(ILaunchConfiguration configuration) throws CoreException {
		String jUnitKind = "org.eclipse.jdt.junit.loader.junit4";

		String preset = configuration.getAttribute("org.eclipse.jdt.junit.TEST_KIND", (String) null);
		if (preset != null) {
			return preset;
		}

		if (TCTestingLaunchShortcut.isJUnit4Abailable()) {
			IJavaProject javaProject = getJavaProject(configuration);
			if (javaProject != null) {
				IJavaElement[] children = javaProject.getChildren();
				for (IJavaElement element : children) {
					if (element instanceof IPackageFragmentRoot && IPackageFragmentRoot.K_BINARY == ((IPackageFragmentRoot) element).getKind()) {
						String jarPath = element.getPath().toPortableString();

						// Pattern.matches must match the whole path, hence the (.*) on both sides.
						// A path like ".../plugins/org.junit_3x/junit.jar" matches the junit3
						// branch.
						if (Pattern.matches("(.*)org.junit_3(.*)", jarPath)) {
							return "org.eclipse.jdt.junit.loader.junit3";
						} else if (Pattern.matches("(.*)org.junit_4(.*)", jarPath)) {
							return "org.eclipse.jdt.junit.loader.junit4";
						}
					}
				}
			}

		}

		return jUnitKind;
	}

	/**
	 * Groups the checked methods by class. For example, ["a.T.m1", "a.T.m2", "b.U.x"] gives the
	 * classes {a.T, b.U} and the map a.T to "m1;m2" and b.U to "x". The class list order follows
	 * the HashSet, so it is not fixed.
	 */
	private void initForTestNG(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
		List<String> methods = configuration.getAttribute("jetbrains.teamcity.core.launch.tests.checked", Collections.<String> emptyList());
		HashSet<String> classFQNNames = new HashSet<String>(methods.size());
		HashMap<String, String> methodNamesMap = new HashMap<String, String>(methods.size());
		for (String fqnMethod : methods) {

			int lastDotPos = fqnMethod.lastIndexOf(".");

			String classFqnName = fqnMethod.substring(0, lastDotPos);
			classFQNNames.add(classFqnName);
			String methodName = fqnMethod.substring(lastDotPos + 1, fqnMethod.length());
			String methodsSequence = methodNamesMap.get(classFqnName);
			if (methodsSequence == null) {
				methodsSequence = methodName;
			} else {
				// Method names for the same class are joined with semicolons in the order they
				// were checked.
				methodsSequence = String.format("%s;%s", methodsSequence, methodName);
			}
			methodNamesMap.put(classFqnName, methodsSequence);
		}
		configuration.setAttribute("org.testng.eclipse.TYPE", 4);
		configuration.setAttribute("org.testng.eclipse.CLASS_TEST_LIST", new ArrayList<String>(classFQNNames));
		configuration.setAttribute("org.testng.eclipse.ALL_CLASS_METHODS", methodNamesMap);

	}
}
