/*
 * Tests the investigations view against server data in which jdoe investigates Demo_Tests and
 * admin investigates the failing testDivide of build 102. Items are read from the viewer's input
 * array on the UI thread and matched by parts of their names. Commands are run later, their
 * dialogs are answered with a comment, and then the server is polled until the investigation's
 * state changes. Each test that changes an investigation restores it in finally. Teardown hides
 * both views and logs out.
 */
package jetbrains.teamcity.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.responsibility.ResponsibilityEntry;
import jetbrains.buildServer.tests.TestData;
import jetbrains.buildServer.users.User;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The investigations view, and taking, giving up and fixing an investigation through the commands and dialogs. */
@RunWith(IdeTestRunner.class)
public class InvestigationsViewTest {

	@After
	public void tearDown() throws Exception {
		ViewTests.hideView(Constants.Views.INVESTIGATIONS);
		ViewTests.hideView(Constants.Views.WATCHED_PROJECTS);
		Activator.getDefault().getSnapshot().logout();
	}

	private static StructuredViewer viewer(InvestigationsView view) {
		// The view's selection provider is cast to its viewer, whose input holds the items.
		return (StructuredViewer) view.getSite().getSelectionProvider();
	}

	private static List<String> names(InvestigationsView view) {
		try {
			// Wraps the checked exception so that names can be called inside waitFor lambdas and
			// streams.
			return namesOrFail(view);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static List<String> namesOrFail(InvestigationsView view) throws Exception {
		return StandIn.ui(() -> {
			List<String> out = new ArrayList<String>();
			Object input = viewer(view).getInput();
			// The input stays null until the view has data, and then reads as an empty list.
			if (input != null) {
				for (Object item : (Object[]) input) {
					out.add(((IWorkItem<?>) item).getName());
				}
			}
			return out;
		});
	}

	private static IWorkItem<?> selectItem(InvestigationsView view, String namePart) throws Exception {
		return StandIn.ui(() -> {
			for (Object item : (Object[]) viewer(view).getInput()) {
				if (((IWorkItem<?>) item).getName().contains(namePart)) {
					// Activates the view first, so that the command run next sees this view's
					// selection.
					ViewTests.page().activate(view);
					viewer(view).setSelection(new StructuredSelection(item), true);
					return (IWorkItem<?>) item;
				}
			}
			throw new AssertionError(namePart + " is not in the view");
		});
	}

	private static boolean has(InvestigationsView view, String namePart) {
		return names(view).stream().anyMatch(n -> n.contains(namePart));
	}

	private static ResponsibilityEntry demoTests() {
		// Read again from the summary on each call, so that polling sees the server's updates.
		return WatchedProjectsViewTest.summaryType("Demo_Tests").getResponsibilityInfo();
	}

	private static User user(String name) {
		for (User u : Activator.getDefault().getSnapshot().getServerFacade().getUsers().getUsers()) {
			if (u.getUsername().equals(name)) {
				return u;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void viewListsTheUsersActiveInvestigations() throws Exception {
		StandIn.login("jdoe", "secret");
		InvestigationsView view = ViewTests.showView(Constants.Views.INVESTIGATIONS);
		StandIn.waitFor("jdoe's investigation of Demo_Tests", 30000, () -> has(view, "Tests"));
		// jdoe has exactly one active investigation in the data.
		assertEquals(1, names(view).size());
	}

	@Test
	public void takeInWatchedProjectsThenGiveUpInTheView() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView watched = WatchedProjectsViewTest.openView();
		WatchedProjectsViewTest.select(watched, "Demo_Tests");
		// Run later, because the command opens a dialog that the next line answers.
		ViewTests.executeLater("jetbrains.teamcity.core.commands.takeInvestigation");
		ViewTests.answerDialog(AssignResponsibilityDialog.class, "I will look");
		try {
			StandIn.waitFor("admin investigates Demo_Tests", 30000, () -> demoTests().getResponsibleUser() != null
					&& "admin".equals(demoTests().getResponsibleUser().getUsername()));
			InvestigationsView view = ViewTests.showView(Constants.Views.INVESTIGATIONS);
			StandIn.waitFor("Demo_Tests in the view", 30000, () -> has(view, "Demo :: Tests"));
			selectItem(view, "Tests");
			ViewTests.executeLater("jetbrains.teamcity.core.commands.giveUpInvestigation");
			ViewTests.answerDialog(CommentsDialog.class, "not mine");
			StandIn.waitFor("given up", 30000, () -> demoTests().getState() == ResponsibilityEntry.State.GIVEN_UP);
			assertEquals("not mine", demoTests().getComment());
			StandIn.waitFor("Demo_Tests leaves the view", 30000, () -> !has(view, "Demo :: Tests"));
		} finally {
			restoreDemoTests();
		}
	}

	private static void restoreDemoTests() throws Exception {
		// the data file's state: jdoe investigates Demo_Tests
		jetbrains.teamcity.core.workflow.WorkItemFactory factory = jetbrains.teamcity.core.workflow.WorkItemFactory
				.getFactory(Activator.getDefault().getSnapshot().getSummaryProvider().getSummary());
		jetbrains.buildServer.BuildType type = WatchedProjectsViewTest.summaryType("Demo_Tests");
		jetbrains.buildServer.BuildProject project = null;
		// The last project whose id matches wins; project stays null if none matches.
		for (jetbrains.buildServer.BuildProject p : Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().getProjects()) {
			if (p.getProjectId().equals(type.getProjectId())) {
				project = p;
			}
		}
		factory.createWorkitem(project, type).assign(user("jdoe"), "Looking into the failing division");
	}

	@Test
	public void markFixedInTheView() throws Exception {
		StandIn.login("jdoe", "secret");
		InvestigationsView view = ViewTests.showView(Constants.Views.INVESTIGATIONS);
		StandIn.waitFor("Demo_Tests in the view", 30000, () -> has(view, "Tests"));
		selectItem(view, "Tests");
		ViewTests.executeLater("jetbrains.teamcity.core.commands.fixInvestigation");
		ViewTests.answerDialog(CommentsDialog.class, "rounding fixed");
		try {
			StandIn.waitFor("fixed", 30000, () -> demoTests().getState() == ResponsibilityEntry.State.FIXED);
			assertEquals("rounding fixed", demoTests().getComment());
			StandIn.waitFor("Demo_Tests leaves the view", 30000, () -> names(view).isEmpty());
		} finally {
			restoreDemoTests();
		}
	}

	private static ResponsibilityEntry.State testDivide() {
		// Looks through the failed tests of build 102 for testDivide and returns its investigation
		// state.
		for (TestData test : Activator.getDefault().getSnapshot().getServerFacade().getBuildFailedTests(102, 0, -1)) {
			if (test.getTestInfo().getName().endsWith("testDivide")) {
				return test.getResponsibilityData().getState();
			}
		}
		throw new AssertionError("testDivide");
	}

	@Test
	public void testInvestigationListedCountedAndMarkedFixed() throws Exception {
		StandIn.login("admin", "admin");
		InvestigationsView view = ViewTests.showView(Constants.Views.INVESTIGATIONS);
		StandIn.waitFor("admin's investigation of testDivide", 30000, () -> has(view, "testDivide"));
		assertEquals(1, names(view).size());
		StandIn.waitFor("counted in the status bar", 30000, () -> {
			try {
				return StandIn.ui(() -> StandIn.find(ViewTests.page().getWorkbenchWindow().getShell(),
						c -> String.valueOf(c.getToolTipText()).contains("assigned to you(1 item(s))")) != null);
			} catch (Exception e) {
				// The waitFor condition cannot throw checked exceptions, so the UI call's
				// exception is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
		IWorkItem<?> item = selectItem(view, "testDivide");
		ViewTests.executeLater("jetbrains.teamcity.core.commands.fixInvestigation");
		ViewTests.answerDialog(CommentsDialog.class, "division fixed");
		try {
			StandIn.waitFor("fixed", 30000, () -> testDivide() == ResponsibilityEntry.State.FIXED);
			StandIn.waitFor("testDivide leaves the view", 30000, () -> names(view).isEmpty());
		} finally {
			// Reassigns testDivide to admin with its original comment, returning it to the data's
			// state.
			item.assign(user("admin"), "The division rounds wrongly");
		}
	}
}
