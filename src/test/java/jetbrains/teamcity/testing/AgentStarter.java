package jetbrains.teamcity.testing;

import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the small bundle that {@link Eclipse} adds to the IDE it starts: once the workbench runs, it starts
 * {@link IdeAgent} from the plug-in's bundle, where the test fragment's classes are.
 */
public class AgentStarter implements BundleActivator {

	@Override
	public void start(final BundleContext context) {
		Thread thread = new Thread(() -> {
			try {
				// Waits until a workbench window is open and jobs are not suspended, so that no
				// test starts before the workbench is up.
				while (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().getWorkbenchWindowCount() == 0
						|| org.eclipse.core.runtime.jobs.Job.getJobManager().isSuspended()) {
					Thread.sleep(200);
				}
				for (Bundle bundle : context.getBundles()) {
					// The class is loaded through the plug-in's bundle, so IdeAgent and the tests
					// it runs see the plug-in's classes and the test fragment.
					if ("jetbrains.teamcity.core".equals(bundle.getSymbolicName())) {
						((Runnable) bundle.loadClass("jetbrains.teamcity.testing.IdeAgent").getConstructor().newInstance()).run();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "TeamCity test agent");
		// As a daemon thread it never keeps the IDE's JVM alive after the workbench closes.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void stop(BundleContext context) {
	}
}
