/*
 * Opens the tests view through ViewTestsAction on build 102 and checks both its content and that
 * closing it early logs no error. The first test waits for two failed tests, selects the one
 * ending in testSubtract, and refreshes the tree. It then reads the view's private output viewers
 * and stack-trace table by reflection. The second test listens to the platform log while the view
 * is hidden straight after the action. Teardown hides the view if it is open and logs out.
 */
package jetbrains.teamcity.ui.views;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.tests.TestData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.test.IStackTraceElement;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.actions.ViewTestsAction;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The tests view, opened by ViewTestsAction on a failed build of the stand-in. */
@RunWith(IdeTestRunner.class)
public class TestViewTest {

	@After
	public void closeAndLogout() throws Exception {
		// The hide is guarded by findView, so tests that closed the view themselves do not fail
		// here.
		StandIn.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (page.findView(TestView.VIEW_ID) != null)
				page.hideView(page.findView(TestView.VIEW_ID));
			return null;
		});
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void viewTestsShowsTheFailedTestsWithTheirFramesAndOutput() throws Exception {
		StandIn.login("admin", "admin");
		Build build = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(102);
		TestView view = StandIn.ui(() -> {
			new ViewTestsAction(build).run();
			return (TestView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(TestView.VIEW_ID);
		});
		StandIn.waitFor("the two failed tests", 20000, () -> count(view) == 2);
		Object[] frames = StandIn.ui(() -> {
			// The tree's input is the list of TestData it shows.
			List<?> tests = (List<?>) view.getTestTree().getInput();
			TestData subtract = (TestData) tests.stream()
					.filter(t -> ((TestData) t).getTestInfo().getName().endsWith("testSubtract")).findFirst().get();
			view.getTestTree().setSelection(new StructuredSelection(subtract));
			view.getTestTree().refresh(true); // as on each summary update
			// The selection must survive the refresh and still be the testSubtract entry.
			assertEquals(subtract, view.getTestTree().getStructuredSelection().getFirstElement());
			// With it selected, standard output is empty and standard error holds the one warning
			// line.
			assertEquals("", ((TextViewer) field(view, "myStdout")).getDocument().get());
			assertEquals("warning: subtract is odd", ((TextViewer) field(view, "myStderr")).getDocument().get());
			TableViewer table = (TableViewer) field(view, "myTable");
			// Copies each row's element out of the table while still inside the StandIn.ui call.
			Object[] rows = new Object[table.getTable().getItemCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = table.getElementAt(i);
			}
			return rows;
		});
		assertEquals(3, frames.length);
		IStackTraceElement header = (IStackTraceElement) frames[0];
		assertEquals(IStackTraceElement.Type.JUNIT, header.getType());
		assertEquals(null, header.getClassName());
		IStackTraceElement frame = (IStackTraceElement) frames[2];
		assertEquals("demo.CalculatorTest", frame.getClassName());
		assertEquals(Integer.valueOf(19), frame.getLineNumber());
	}

	@Test
	public void closingTheViewWhileItsTestsAreFetchedLeavesNoError() throws Exception {
		StandIn.login("admin", "admin");
		Build build = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(102);
		List<IStatus> errors = new ArrayList<>();
		// Collects ERROR statuses from any plug-in.
		ILogListener log = (status, plugin) -> {
			if (status.matches(IStatus.ERROR))
				errors.add(status);
		};
		Platform.addLogListener(log);
		try {
			StandIn.ui(() -> {
				new ViewTestsAction(build).run();
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The view is hidden in the same UI call that opened it, while the fetch it
				// started is still out.
				page.hideView(page.findView(TestView.VIEW_ID));
				return null;
			});
			Thread.sleep(3000); // the fetch comes back
			// A round trip through StandIn.ui before the listener is removed, so errors from UI
			// work queued earlier are still caught.
			StandIn.ui(() -> null);
		} finally {
			Platform.removeLogListener(log);
		}
		// Compared as text so a failure prints the statuses.
		assertEquals("[]", errors.toString());
	}

	private static int count(TestView view) {
		try {
			return StandIn.ui(() -> view.getTestTree().getTree().getItemCount());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getDeclaredField finds only fields declared in TestView itself, not inherited ones.
	 */
	static Object field(Object target, String name) throws Exception {
		Field field = TestView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
