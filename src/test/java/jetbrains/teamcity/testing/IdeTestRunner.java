/*
 * Outside the IDE, runs a test class by asking the shared Eclipse to run it and replays the events
 * it returns on JUnit's notifier. Each event is matched to a child description by method name.
 * Inside the IDE, where the INSIDE property is set, it is the plain JUnit 4 runner.
 */
package jetbrains.teamcity.testing;

import java.util.HashMap;
import java.util.Map;

import org.junit.AssumptionViolatedException;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside the shared IDE ({@link Eclipse#shared()}) and reports its results here, method by method;
 * inside the IDE it is the plain JUnit 4 runner.
 */
public class IdeTestRunner extends BlockJUnit4ClassRunner {

	public IdeTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	public void run(RunNotifier notifier) {
		// The agent's own JUnitCore runs this class inside the IDE, and there it must execute
		// locally.
		if (System.getProperty(Eclipse.INSIDE) != null) {
			super.run(notifier);
			return;
		}
		Description suite = getDescription();
		Map<String, Description> methods = new HashMap<String, Description>();
		for (Description child : suite.getChildren()) {
			methods.put(child.getMethodName(), child);
		}
		try {
			for (Eclipse.Event event : Eclipse.shared().run(getTestClass().getJavaClass())) {
				// Events without a method name, or with a name not among the children, are
				// reported on the class description.
				Description d = event.method == null ? suite : methods.getOrDefault(event.method, suite);
				switch (event.type) {
				case "started":
					notifier.fireTestStarted(d);
					break;
				case "finished":
					notifier.fireTestFinished(d);
					break;
				case "ignored":
					notifier.fireTestIgnored(d);
					break;
				case "assumption":
					notifier.fireTestAssumptionFailed(new Failure(d, new AssumptionViolatedException(
							String.valueOf(event.failure.getMessage()))));
					break;
				default:
					// "failed" and any type not listed above report event.failure as the cause.
					notifier.fireTestFailure(new Failure(d, event.failure));
				}
			}
		} catch (Exception e) {
			// Any error reaching or running the shared IDE becomes one failure of the whole class.
			notifier.fireTestFailure(new Failure(suite, e));
		}
	}
}
