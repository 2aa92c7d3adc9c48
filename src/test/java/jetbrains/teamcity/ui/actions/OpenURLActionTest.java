/*
 * Checks which URL the OpenURLAction adapter of a selected object gives and what the workbench's
 * open commands pass to the browser. The browser support records each request in
 * RecordingBrowserSupport.OPENED as "style url", so tests clear it, run commands and compare the
 * entries. Each test logs in against the shared server, and tearDown logs out afterwards.
 */
package jetbrains.teamcity.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.core.workflow.WorkItemFactory;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.RecordingBrowserSupport;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.views.ViewTests;
import jetbrains.teamcity.ui.views.WatchedProjectsView;
import jetbrains.teamcity.ui.views.WatchedProjectsViewTest;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.ui.commands.ICommandService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Open in the browser: what the selected objects adapt to, the web client and notification rules commands. */
@RunWith(IdeTestRunner.class)
public class OpenURLActionTest {
	@After
	public void tearDown() {
		Activator.getDefault().getSnapshot().logout();
	}

	/**
	 * Adapters.adapt yields null when the object has no OpenURLAction, and the assertion then
	 * names that object.
	 */
	private static String url(Object selected) {
		OpenURLAction action = Adapters.adapt(selected, OpenURLAction.class);
		assertNotNull("no OpenURLAction for " + selected, action);
		return action.getURL();
	}

	/** Runs the command on this selection as the workbench does; returns what the browser was given, or failed on. */
	private void execute(String commandId, Object selected) throws Exception {
		// Sets up the evaluation context the way the workbench does: a snapshot of the current
		// state with the current selection replaced by this object, or by an empty selection for
		// null. The handler's result is discarded.
		StandIn.ui(() -> {
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			IEvaluationContext context = handlers.createContextSnapshot(true);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME,
					selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
			ParameterizedCommand command = new ParameterizedCommand(
					PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(commandId), null);
			return handlers.executeCommandInContext(command, null, context);
		});
	}

	@Test
	public void investigationOfAConfigurationOpensItsPage() throws Exception {
		StandIn.login("jdoe", "secret");
		String server = StandIn.server().getUrl();
		// Work items come from the summary, which arrives later, so the test waits for its
		// projects.
		StandIn.waitFor("the summary", 30000, () -> !Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().getProjects().isEmpty());
		IWorkItem[] items = WorkItemFactory.getFactory(Activator.getDefault().getSnapshot().getSummaryProvider().getSummary())
				.getActiveWorkitems(Activator.getDefault().getSnapshot().getUser());
		// That user has exactly one active work item, for Demo_Tests.
		assertEquals(1, items.length);
		String page = url(items[0]);
		assertTrue(page, page.startsWith(server) && page.contains("Demo_Tests"));
		// Cleared so that only this command's pages are counted.
		RecordingBrowserSupport.OPENED.clear();
		// With the external browser chosen, the recorded style must be AS_EXTERNAL; the finally
		// block restores the default for later tests.
		Activator.getDefault().getPreferenceStore().setValue(Constants.Preferences.BROWSER_OPTION, Constants.Preferences.BROWSER_EXTERNAL);
		try {
			execute("jetbrains.teamcity.core.commands.openInWeb", items[0]);
		} finally {
			Activator.getDefault().getPreferenceStore().setToDefault(Constants.Preferences.BROWSER_OPTION);
		}
		assertEquals(Collections.singletonList(IWorkbenchBrowserSupport.AS_EXTERNAL + " " + page), RecordingBrowserSupport.OPENED);
	}

	@Test
	public void projectAndConfigurationNodesOpenTheirPages() throws Exception {
		StandIn.login("admin", "admin");
		String server = StandIn.server().getUrl();
		// Selecting the Demo_Build node makes it the selection that the command below works on.
		WatchedProjectsView view = WatchedProjectsViewTest.openView();
		ProjectTreeBuildTypeNode node = WatchedProjectsViewTest.select(view, "Demo_Build");
		String typePage = url(node);
		assertTrue(typePage, typePage.startsWith(server) && typePage.contains("Demo_Build"));
		// a project node opens the server's start page (ProjectTreeProjectNode, as written)
		assertEquals(server, url(node.getParent()));
		RecordingBrowserSupport.OPENED.clear();
		ViewTests.execute("jetbrains.teamcity.core.commands.openInWeb");
		ViewTests.hideView(WatchedProjectsView.VIEW_ID);
		// Exactly one page, the node's; endsWith ignores the style prefix, which depends on the
		// browser preference.
		assertEquals(1, RecordingBrowserSupport.OPENED.size());
		assertTrue(RecordingBrowserSupport.OPENED.get(0), RecordingBrowserSupport.OPENED.get(0).endsWith(" " + typePage));
	}

	@Test
	public void webClientAndNotificationRulesOpenTheServersPages() throws Exception {
		StandIn.login("admin", "admin");
		String server = StandIn.server().getUrl();
		// The rules page is the server's page filtered to the IDE notificator type.
		String rules = new EditNotificationsAction().getURL();
		assertTrue(rules, rules.startsWith(server) && rules.contains("notificatorType=IDE_Notificator"));
		RecordingBrowserSupport.OPENED.clear();
		ViewTests.execute("jetbrains.teamcity.core.commands.openWebClient");
		ViewTests.execute("jetbrains.teamcity.core.commands.configureNotificationRules");
		// Two commands give two entries in order: the server's start page, then the rules page.
		assertEquals(2, RecordingBrowserSupport.OPENED.size());
		assertTrue(RecordingBrowserSupport.OPENED.get(0), RecordingBrowserSupport.OPENED.get(0).endsWith(" " + server));
		assertTrue(RecordingBrowserSupport.OPENED.get(1), RecordingBrowserSupport.OPENED.get(1).endsWith(" " + rules));
	}
}
