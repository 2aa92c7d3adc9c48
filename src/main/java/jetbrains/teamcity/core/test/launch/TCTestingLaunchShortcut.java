/*
 * Builds an Eclipse launch configuration for a set of test names taken from a build, then runs it
 * in a background job. The job resolves each name's class in the workspace, picks the single
 * owning Java project and a JUnit or TestNG runner, and turns the build type's parameters into JVM
 * system properties and environment variables. Before saving, it looks for a stored configuration
 * of the same type with the same tests, project, runner, VM arguments and environment, and
 * launches that instead. Any lookup failure becomes the job's result status, and in that case
 * nothing is saved or launched.
 */
package jetbrains.teamcity.core.test.launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.JdtUtil;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class TCTestingLaunchShortcut {
    /**
     * True when either the JUnit or the TestNG launch delegate class can be loaded.
     */
    public static boolean isAbailable() {
        return isJUnitAbailable() || isTestNGAbailable();
    }

    public static boolean isJUnit4Abailable() {
        // Loading a class by name checks whether the plugin that provides it is on the class path,
        // and any Throwable, including linkage errors, counts as absent.
        try {
            Class.forName("org.eclipse.jdt.internal.junit4.runner.JUnit4TestLoader");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isJUnitAbailable() {
        try {
            Class.forName("org.eclipse.jdt.junit.launcher.JUnitLaunchConfigurationDelegate");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isTestNGAbailable() {
        try {
            Class.forName("org.testng.eclipse.launch.TestNGLaunchConfigurationDelegate");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }    

    /**
     * The job is returned unscheduled, so the caller must schedule it; mode is the launch mode
     * passed on to DebugUITools.launch.
     */
    public static Job createLaunchJob(final Build build, final String[] fqnTestNames, final String mode) {
        return new Job("Launch preparation") {
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    performLaunch(build, fqnTestNames, mode, monitor);
                } catch (CoreException e) {
                    return e.getStatus();
                }
                return Status.OK_STATUS;
            }
        };
    }

    private static void performLaunch(final Build build, final String[] fqnTestNames, final String mode, IProgressMonitor monitor) throws CoreException {
        ILaunchConfigurationWorkingCopy temparary = createLaunchConfiguration(build, fqnTestNames, monitor);
        // Reusing an equivalent saved configuration keeps repeated launches from piling up copies,
        // and the working copy is saved only when no match exists.
        ILaunchConfiguration config = findExistingLaunchConfiguration(temparary, mode, monitor);
        if (config == null) {
            config = temparary.doSave();
        }
        DebugUITools.launch(config, mode);

    }

    /**
     * fqnTestNames must hold at least one name, because element 0 is read unconditionally and an
     * empty array throws.
     */
    private static ILaunchConfigurationWorkingCopy createLaunchConfiguration(final Build build, final String[] fqnTestNames, IProgressMonitor monitor) throws CoreException {
        ILaunchConfigurationType configType = getLaunchManager().getLaunchConfigurationType("jetbrains.teamcity.core.launch");
        String nameTemplate;
        // Example: build type "Nightly" with tests "a.FooTest.t1" and "a.BarTest.t2" gives
        // "Nightly:a.FooTest.t1,...", which the colon replacement turns into
        // "Nightly-a.FooTest.t1,...".
        if (fqnTestNames.length > 1) {
            nameTemplate = String.format("%s:%s,...", build.getBuildTypeName(), fqnTestNames[0].trim());
        } else {
            nameTemplate = String.format("%s:%s", build.getBuildTypeName(), fqnTestNames[0].trim());
        }

        nameTemplate = nameTemplate.replace(":", "-");
        // The launch manager adds a suffix if the name is taken, and the null container stores the
        // configuration in workspace metadata rather than in a project file.
        ILaunchConfigurationWorkingCopy wc = configType.newInstance(null, getLaunchManager().generateUniqueLaunchConfigurationNameFrom(nameTemplate));
        // This throws if any test's class cannot be found, before project or runner are looked up.
        IJavaElement[] elements = lookupJavaElements(fqnTestNames, monitor);
        
        String prjname = lookupProjectName(elements, monitor);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, prjname);
        
        String runner = lookupRunnerName(elements, monitor);
        wc.setAttribute("jetbrains.teamcity.core.launch.launcher", runner);
        
        wc.setAttribute("jetbrains.teamcity.core.launch.tests", Arrays.asList(fqnTestNames));
        wc.setAttribute("jetbrains.teamcity.core.launch.tests.checked", Arrays.asList(fqnTestNames));

        StringBuffer sysProps = new StringBuffer();
        HashMap<String, String> envVars = new HashMap<String, String>();
        // Parameters are split by prefix: "system.foo"="bar" becomes the quoted VM argument
        // -Dfoo=bar followed by a space, "env.PATH" becomes the environment variable PATH, and any
        // other parameter is dropped.
        for (Map.Entry<String, String> param : getBuildParameters(build.getBuildType(), monitor).entrySet()) {
            String name = param.getKey();
            if (name.startsWith("system.")) {
                name = name.substring("system.".length(), name.length());
                sysProps.append(DebugPlugin.renderArguments(new String[] {String.format("-D%s=%s", name, param.getValue())}, null)).append(' ');
            } else if (name.startsWith("env.")) {
                name = name.substring("env.".length(), name.length());
                envVars.put(name, param.getValue());
            }
        }

        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, sysProps.toString());
        // Appending means the build's variables are added to the inherited environment instead of
        // replacing it.
        wc.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
        wc.setAttribute(ITCTestingConfigurationConstants.ATTR_ENVIRONMENT_VARIABLES, envVars);
        return wc;
    }

    /**
     * The runner comes from a compilation unit's imports: the first junit.framework.* or
     * org.testng.* import decides, and if neither is found the JUnit runner is used, so classes
     * importing only org.junit also get JUnit.
     */
    private static String lookupRunnerName(IJavaElement[] elements, IProgressMonitor monitor) throws CoreException {
        for (IJavaElement element : elements) {
            if (element instanceof ICompilationUnit) {
                for (IImportDeclaration importDeclaration : ((ICompilationUnit)element).getImports()) {
                    String name = importDeclaration.getElementName();
                    if (Pattern.matches("junit\\.framework\\..*", name)) {
                        return "jetbrains.teamcity.core.launch.launcher.junit";    
                    }
                    
                    if (Pattern.matches("org\\.testng\\..*", name)) {
                        return "jetbrains.teamcity.core.launch.launcher.testng";
                    }
                }
            } else if (element != null){
                // A type or method is not a compilation unit, so the search moves up to its parent
                // until a compilation unit is reached, or until a null parent leads to the JUnit
                // default.
                return lookupRunnerName(new IJavaElement[]{element.getParent()}, monitor);
            }
        }
        
        return "jetbrains.teamcity.core.launch.launcher.junit";
    }

    private static IJavaElement[] lookupJavaElements(String[] 
            fqnTestNames, IProgressMonitor monitor) throws CoreException {
        monitor.subTask("Resolving Java entities");                                                             
        HashSet<IJavaElement> elements = new HashSet<IJavaElement>();
        // The MultiStatus starts as OK, and adding an ERROR child raises its severity, so isOK
        // turns false once any name is unresolved.
        MultiStatus lookupStatus = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, "Resolving Java entities:", null);
        // Every name is tried before throwing, so one error lists all unresolved names, while the
        // set collapses elements that repeat across several methods of one class.
        for (String fqnTestName : fqnTestNames) {
            Collection<IJavaElement> classType = JdtUtil.findClass(extractClassName(fqnTestName));
            if (!classType.isEmpty()) {
                elements.addAll(classType);
            } else {
                lookupStatus.add(Util.createStatus(IStatus.ERROR, 
                String.format("Could not find Java Element for \"%s\"", fqnTestName)));
            }
        }
        
        if (!lookupStatus.isOK()) {
            throw new CoreException(lookupStatus);    
        }
        
        return elements.toArray(new IJavaElement[elements.size()]);
    }

    /**
     * Exactly one accessible project is required; an element with a missing or closed project adds
     * an error, but that error is discarded if another element yields one project.
     */
    private static String lookupProjectName(IJavaElement[] tests, IProgressMonitor monitor) throws CoreException {
        monitor.subTask("Resolving Java project");
        MultiStatus lookupStatus = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, "Resolving Java project:", null);
        
        HashSet<IJavaProject> projects = new HashSet<IJavaProject>();
        for (IJavaElement test : tests) {
            if (test.getJavaProject() != null && test.getJavaProject().getProject() != null && test.getJavaProject().getProject().isAccessible()) {
                projects.add(test.getJavaProject());
            } else {
                lookupStatus.add(Util.createStatus(IStatus.ERROR, String.format("Could not find Java Element for \"%s\"", test.getElementName())));
            }
        }
        
        // With zero or several projects, every collected reason is thrown together.
        if (projects.isEmpty()) {
            lookupStatus.add(Util.createStatus(IStatus.ERROR, String.format("No one Java project found. Check appropriate projects exists and opened")));
        } else if (projects.size() == 1) {
            return projects.iterator().next().getElementName();
        } else {
            lookupStatus.add(Util.createStatus(IStatus.ERROR, String.format("There are multiple associated Java project found: %s. Running tests of several Java projects is not supported yet.", projects)));
        }
        
        throw new CoreException(lookupStatus);       
    }

    /**
     * Strips the last dotted segment, so "a.FooTest.t1" gives "a.FooTest"; a name with no dot
     * makes lastIndexOf return -1 and substring throw, so names must have the form class.method.
     */
    private static String extractClassName(String fqnTestName) {
        return fqnTestName.substring(0, fqnTestName.lastIndexOf("."));
    }

    private static Map<String, String> getBuildParameters(final BuildType configuration, IProgressMonitor monitor) throws CoreException {
        try {
            monitor.subTask("Loading build parameters");
            final Map<String, String> out = new HashMap<String, String>();
            // The Runnable cannot return a value, so it copies the parameters into out; RETHROW
            // lets connection errors reach the catch, which wraps them in a CoreException.
            Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable(){
                public void run() {
                    out.putAll(configuration.getBuildParameters());
                }
            }, "Get Build Parameters", ConnectionStatusListener.ErrorProcessingKind.RETHROW);
            return out;
        } catch (Exception e) {
            throw new CoreException(Util.createStatus(e));
        }
    }

    private static ILaunchConfiguration findExistingLaunchConfiguration(ILaunchConfigurationWorkingCopy temporary, String mode, IProgressMonitor monitor) throws CoreException {
        ILaunchConfiguration configuration= findExistingLaunchConfigurations(temporary, monitor);
        if (configuration == null) {
            return null;
        } else {
            return configuration;
        }
    }

    private static ILaunchConfiguration findExistingLaunchConfigurations(ILaunchConfigurationWorkingCopy temporary, IProgressMonitor monitor) throws CoreException {
        monitor.subTask("Looking for same configuration");
        ILaunchConfigurationType configType = temporary.getType();
        // The first stored configuration of the same type that matches, in launch manager order,
        // is chosen.
        for (ILaunchConfiguration config : getLaunchManager().getLaunchConfigurations(configType)) {
            if (hasSameAttributes(temporary, config)) {
                return config;
            }
        }
        return null;
    }

    private static ILaunchManager getLaunchManager() {
        return DebugPlugin.getDefault().getLaunchManager();
    }

    private static boolean hasSameAttributes(ILaunchConfigurationWorkingCopy temporary, ILaunchConfiguration existsingConfig) {
        try {
            // Copies are taken because matched names are removed from them while comparing.
            ArrayList<String> notFoundExistingConfigTestNames = new ArrayList<String>(existsingConfig.getAttribute("jetbrains.teamcity.core.launch.tests", Collections.<String>emptyList()));
            ArrayList<String> askedTestNames = new ArrayList<String>(temporary.getAttribute("jetbrains.teamcity.core.launch.tests", Collections.<String>emptyList()));

            ArrayList<String> notFoundAskedTestNames = new ArrayList<String>(askedTestNames);

            // both configurations must list the same tests, order ignored
            for (String askedTestName : askedTestNames) {
                // Removing one occurrence per match compares the lists as multisets: asked [A,B]
                // against existing [B,A] leaves both empty and matches, while asked [A,A] against
                // [A] leaves one A in notFoundAskedTestNames and fails.
                if (notFoundExistingConfigTestNames.remove(askedTestName)) {
                    notFoundAskedTestNames.remove(askedTestName);
                }
            }

            if (!notFoundExistingConfigTestNames.isEmpty() || !notFoundAskedTestNames.isEmpty()) {
                return false;
            }
            // and run them with the same project, runner and build parameters
            for (String name : new String[] {IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "jetbrains.teamcity.core.launch.launcher",
                    IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ITCTestingConfigurationConstants.ATTR_ENVIRONMENT_VARIABLES}) {
                // Objects.equals treats an attribute missing from both as equal, and the
                // environment maps are compared entry by entry through Map equality.
                if (!Objects.equals(temporary.getAttributes().get(name), existsingConfig.getAttributes().get(name))) {
                    return false;
                }
            }
            return true;
        } catch (CoreException e) {
            // A read failure is logged and treated as no match, so a new configuration is saved
            // instead.
            Activator.getDefault().getLog().log(e.getStatus());
        }
        return false;
    }  
}
