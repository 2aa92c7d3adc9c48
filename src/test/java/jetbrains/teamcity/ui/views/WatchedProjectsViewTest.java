/*
 * Exercises the watched projects view along a user's paths. A command opens it, and openView waits
 * until its tree model holds configuration nodes. The static helpers walk that model to list ids
 * or select a node, making the view the active part first. Tests log in as different users, run
 * and stop builds through commands and StopBuildAction, toggle TeamCityDataScopeAction, and read
 * private tooltip and toolbar state by reflection. Build progress is read from the summary through
 * summaryType and polled with StandIn.waitFor. Teardown hides the view and resets the IDE's
 * project filter and sample paths before logging out.
 */
package jetbrains.teamcity.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.actions.StopBuildAction;
import jetbrains.teamcity.ui.actions.TeamCityDataScopeAction;
import jetbrains.teamcity.ui.actions.ViewTestsAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeBuildTypeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;
import jetbrains.teamcity.ui.views.tree.GroupTreeItem;
import jetbrains.teamcity.ui.views.tree.GroupTreeViewer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The watched projects view: opened by its command, its tree, its data-scope toggle, run and stop a build from it. */
@RunWith(IdeTestRunner.class)
public class WatchedProjectsViewTest {

	@After
	public void tearDown() throws Exception {
		// Turning the filter off and clearing sample paths undoes the data-scope test's settings,
		// even when it fails midway.
		ViewTests.hideView(Constants.Views.WATCHED_PROJECTS);
		Activator.getDefault().getIDE().setFilterSummaryByCurrentProject(false);
		Activator.getDefault().getIDE().setSamplePaths(Collections.<String>emptyList());
		Activator.getDefault().getSnapshot().logout();
	}

	/** Opens the view by its command, logged in, and waits until its tree shows configurations. */
	public static WatchedProjectsView openView() throws Exception {
		// The command opens the view; findView afterwards shows the command did, since nothing
		// else opened it.
		ViewTests.execute("jetbrains.teamcity.core.commands.viewWatchedProjects");
		WatchedProjectsView view = StandIn.ui(() -> (WatchedProjectsView) ViewTests.page().findView(WatchedProjectsView.VIEW_ID));
		assertNotNull("the command opened no view", view);
		// Waits until the model holds at least one configuration node.
		StandIn.waitFor("the tree", 30000, () -> !configurations(view).isEmpty());
		return view;
	}

	/**
	 * Walks the viewer's input model, not the SWT items, so nodes under collapsed projects count
	 * too; the order is depth first, parents before children.
	 */
	public static List<ProjectTreeBuildTypeNode> configurations(WatchedProjectsView view) {
		try {
			return StandIn.ui(() -> {
				List<ProjectTreeBuildTypeNode> out = new ArrayList<ProjectTreeBuildTypeNode>();
				collect((ProjectTreeNode) view.getTreeViewer().getInput(), out);
				return out;
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null input yields nothing, and a configuration node's children are still walked.
	 */
	private static void collect(ProjectTreeNode node, List<ProjectTreeBuildTypeNode> out) {
		if (node == null) {
			return;
		}
		if (node instanceof ProjectTreeBuildTypeNode) {
			out.add((ProjectTreeBuildTypeNode) node);
		}
		for (ProjectTreeNode child : node.getChildren()) {
			collect(child, out);
		}
	}

	/**
	 * A sorted set, so comparisons ignore tree order and duplicate ids.
	 */
	public static TreeSet<String> ids(WatchedProjectsView view) {
		TreeSet<String> ids = new TreeSet<String>();
		for (ProjectTreeBuildTypeNode node : configurations(view)) {
			ids.add(node.getBuildType().getBuildTypeId());
		}
		return ids;
	}

	/** Selects the configuration's node in the view's tree, as a click does. */
	public static ProjectTreeBuildTypeNode select(WatchedProjectsView view, String buildTypeId) throws Exception {
		// The first node with the id is used. Activating the view makes this selection the active
		// part's, which ViewTests.execute hands to the command's handler.
		for (ProjectTreeBuildTypeNode node : configurations(view)) {
			if (node.getBuildType().getBuildTypeId().equals(buildTypeId)) {
				StandIn.ui(() -> {
					ViewTests.page().activate(view);
					view.getTreeViewer().setSelection(new StructuredSelection(node), true);
					return null;
				});
				return node;
			}
		}
		throw new AssertionError(buildTypeId + " is not in the tree");
	}

	/**
	 * Looks the configuration up in the current summary on each call, so polling sees fresh
	 * builds.
	 */
	public static BuildType summaryType(String id) {
		return Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().findConfigurationById(id);
	}

	@Test
	public void commandOpensTheViewWithTheWatchedConfigurations() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView view = openView();
		// Logged in as admin, exactly Demo_Build and Demo_Tests.
		StandIn.waitFor("admin's watched configurations", 10000,
				() -> ids(view).equals(new TreeSet<String>(List.of("Demo_Build", "Demo_Tests"))));
		// The first configuration's parent is the Demo project node.
		ProjectTreeNode project = configurations(view).get(0).getParent();
		assertEquals("Demo", project.getName());
	}

	@Test
	public void closingTheViewReleasesTheCursorsOfItsItems() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView view = openView();
		Cursor cursor = StandIn.ui(() -> {
			// A mouse move over the first GroupTreeItem makes it take a cursor, and hiding the
			// view must dispose that cursor.
			Control item = StandIn.find(view.getTreeViewer().getControl(), c -> c instanceof GroupTreeItem);
			item.notifyListeners(SWT.MouseMove, new Event());
			return item.getCursor();
		});
		assertNotNull(cursor);
		ViewTests.hideView(Constants.Views.WATCHED_PROJECTS);
		assertTrue("the item's cursor is still held", StandIn.ui(cursor::isDisposed));
	}

	@Test
	public void dataScopeToggleKeepsTheConfigurationsOfTheOpenProjects() throws Exception {
		StandIn.login("jdoe", "secret");
		WatchedProjectsView view = openView();
		// This user's tree holds three configurations.
		StandIn.waitFor("all three", 10000, () -> ids(view).size() == 3);
		// what the workspace mapping job hands the IDE for an open project checked out from the tools root
		Activator.getDefault().getIDE().setSamplePaths(List.of("file:///tmp/tc-svn/repo/tools"));
		// The checked state is set before run, as a click toggles it first; the IDE's filter flag
		// must then follow it.
		TeamCityDataScopeAction toggle = TeamCityDataScopeAction.getDefault();
		StandIn.ui(() -> {
			toggle.setChecked(true);
			toggle.run();
			return null;
		});
		assertTrue(Activator.getDefault().getIDE().isFilterSummaryByCurrentProject());
		// With the filter on and only the tools path given, just Tools_Nightly stays.
		StandIn.waitFor("only Tools_Nightly", 30000, () -> ids(view).equals(new TreeSet<String>(List.of("Tools_Nightly"))));
		StandIn.ui(() -> {
			toggle.setChecked(false);
			toggle.run();
			return null;
		});
		StandIn.waitFor("all three again", 30000, () -> ids(view).size() == 3);
	}

	@Test
	public void runBuildCommandQueuesTheSelectedConfigurationAndTheBuildEnds() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView view = openView();
		// The last finished build number lets the wait tell a new build from the old one.
		String before = summaryType("Demo_Build").getLastChangesFinished().getBuildNumber();
		select(view, "Demo_Build");
		// The handler takes the configuration chosen by select.
		ViewTests.execute("jetbrains.teamcity.core.commands.runBuild");
		StandIn.waitFor("a running build", 30000, () -> !summaryType("Demo_Build").getRunningBuilds().isEmpty());
		// Both conditions are needed: the running list is also empty before the build starts, so
		// only a new build number marks the end.
		StandIn.waitFor("the build's end", 60000, () -> summaryType("Demo_Build").getRunningBuilds().isEmpty()
				&& !before.equals(summaryType("Demo_Build").getLastChangesFinished().getBuildNumber()));
		assertTrue(summaryType("Demo_Build").getLastChangesFinished().getBuildStatus().isSuccessful());
	}

	@Test
	public void stopBuildActionCancelsTheRunningBuild() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView view = openView();
		select(view, "Demo_Tests");
		ViewTests.execute("jetbrains.teamcity.core.commands.runBuild");
		StandIn.waitFor("a running build", 30000, () -> !summaryType("Demo_Tests").getRunningBuilds().isEmpty());
		Build running = summaryType("Demo_Tests").getRunningBuilds().get(0);
		StopBuildAction stop = new StopBuildAction();
		stop.setBuildNode(running);
		assertTrue("stop is disabled for a running build", stop.isEnabled());
		// the selection moves on before the queued stop runs
		Job.getJobManager().beginRule(Constants.TEAMCITY_SCHEDULING_RULE, null);
		try {
			StandIn.ui(() -> {
				stop.run();
				stop.setBuildNode(null);
				return null;
			});
		} finally {
			// endRule runs in finally, so a failure cannot leave the rule held and block later
			// jobs that need it.
			Job.getJobManager().endRule(Constants.TEAMCITY_SCHEDULING_RULE);
		}
		StandIn.waitFor("the build's end", 30000, () -> summaryType("Demo_Tests").getRunningBuilds().isEmpty());
		// Fetched again by id, because the summary no longer lists the build as running.
		Build canceled = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(running.getBuildId());
		assertTrue(canceled.isFinished());
		assertNotNull("the build was not canceled", canceled.getCanceledInfo());
		stop.setBuildNode(canceled);
		// For a finished build the action must be disabled.
		assertTrue("stop stays enabled for a finished build", !stop.isEnabled());
	}

	@Test
	public void selectingAConfigurationOfACollapsedProjectExpandsTheProject() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView view = openView();
		ProjectTreeBuildTypeNode node = configurations(view).get(0);
		Object selected = StandIn.ui(() -> {
			// Collapses the node's project, then selects the node with reveal; the viewer's
			// selection must come back as that node.
			view.getTreeViewer().setCollapsed(node.getParent());
			view.getTreeViewer().setSelection(new StructuredSelection(node), true);
			return ((IStructuredSelection) view.getTreeViewer().getSelection()).getFirstElement();
		});
		assertEquals(node, selected);
	}

	@Test
	public void tooltipOfAConfigurationIsHeadedByItsName() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView view = openView();
		ProjectTreeBuildTypeNode node = select(view, "Demo_Build");
		String title = StandIn.ui(() -> {
			// A hover on this node's item makes the viewer build its tooltip shell, read from the
			// private myToolTipShell field; the shell's first child label holds the heading.
			StandIn.find(view.getTreeViewer().getControl(), c -> c instanceof GroupTreeItem && node.equals(c.getData()))
					.notifyListeners(SWT.MouseHover, new Event());
			Field field = GroupTreeViewer.class.getDeclaredField("myToolTipShell");
			field.setAccessible(true);
			Shell tip = (Shell) field.get(view.getTreeViewer());
			String text = ((Label) tip.getChildren()[0]).getText();
			// The tip shell is disposed here so it does not stay open after the test.
			tip.dispose();
			return text;
		});
		assertEquals(node.getName(), title);
	}

	@Test
	public void detailsToolbarTestsActionTakesTheClickedBuild() throws Exception {
		StandIn.login("admin", "admin");
		WatchedProjectsView view = openView();
		Build older = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(101);
		Long shown = StandIn.ui(() -> {
			ProjectTreeBuildTypeNode node = configurations(view).stream() // the tree's current model
					.filter(n -> n.getBuildType().getBuildTypeId().equals("Demo_Build")).findFirst().get();
			node.getChildren().add(new ProjectTreeBuildNode(node, older)); // a second build row
			ViewTests.page().activate(view);
			view.getTreeViewer().setSelection(new StructuredSelection(node), true);
			// Searches from the third ancestor of the viewer's control for the first Tree; its
			// item at index 1 is then clicked.
			Tree tree = (Tree) StandIn.find(view.getTreeViewer().getControl().getParent().getParent().getParent(), Tree.class::isInstance);
			Event click = new Event();
			click.item = tree.getItem(1);
			tree.setSelection((TreeItem) click.item);
			// The Selection event carries the clicked item, as a real click does, so listeners see
			// which row was chosen.
			tree.notifyListeners(SWT.Selection, click);
			Field field = WatchedProjectsView.class.getDeclaredField("myDetailsToolbar");
			field.setAccessible(true);
			// Runs each ViewTestsAction in the private details toolbar. The tests view it opens
			// must show build 101, the clicked row, and not another row's build.
			for (IContributionItem item : ((ToolBarManager) field.get(view)).getItems()) {
				if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof ViewTestsAction) {
					((ActionContributionItem) item).getAction().run();
				}
			}
			return ((TestView) ViewTests.page().findView(TestView.VIEW_ID)).getBuild().getBuildId();
		});
		// The tests view is hidden here because tearDown closes only the watched projects view.
		ViewTests.hideView(TestView.VIEW_ID);
		assertEquals(Long.valueOf(101), shown);
	}
}
