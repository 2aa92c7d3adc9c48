/*
 * Exercises the My Changes view against personal changes that remote runs of a Subversion working
 * copy create through the PersonalChanges helpers. Before each test jdoe logs in, and the test
 * waits until the summary lists projects; after each test, editors are closed and the snapshot
 * logs out. Each test opens the view through its command and waits for the change node by change
 * id. The helpers read the view's tree on the UI thread, select nodes, find toolbar actions by
 * class or text, and answer the dialogs that actions open. The tests cover a change's file and
 * builds, comparing and fetching server content, applying to the workspace, manual commit with its
 * server status, removal, and the details and comment controls.
 */
package jetbrains.teamcity.ui.views;

import static jetbrains.teamcity.ui.views.PersonalChanges.answer;
import static jetbrains.teamcity.ui.views.PersonalChanges.change;
import static jetbrains.teamcity.ui.views.PersonalChanges.edit;
import static jetbrains.teamcity.ui.views.PersonalChanges.read;
import static jetbrains.teamcity.ui.views.PersonalChanges.remoteRun;
import static jetbrains.teamcity.ui.views.PersonalChanges.sh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.UserChangeStatus;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.IStorageComparable;
import jetbrains.teamcity.ui.StorageCompareInput;
import jetbrains.teamcity.ui.actions.ApplyChangesToLocal;
import jetbrains.teamcity.ui.actions.CommitAction;
import jetbrains.teamcity.ui.views.model.ProjectTreeChangeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeNode;
import jetbrains.teamcity.ui.views.model.ProjectTreeResourceNode;
import jetbrains.teamcity.ui.views.tree.GroupTreeItem;
import jetbrains.teamcity.ui.views.tree.GroupTreeItemInfo;
import jetbrains.teamcity.ui.views.tree.IGroupTreeLabelProvider;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The My Changes view with personal changes made by a remote run of a Subversion working copy: their files and
 * builds, compare with the server, apply to the workspace, commit by hand, remove.
 */
@RunWith(IdeTestRunner.class)
public class ChangesViewTest {

	@Before
	public void login() throws Exception {
		PersonalChanges.project();
		assertTrue(StandIn.login("jdoe", "secret").isOK());
		// Waits up to 30 seconds for the summary to list projects. The view's lookups and
		// findConfigurationById in the details test depend on the summary being loaded.
		StandIn.waitFor("the summary", 30000, () -> !Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().getProjects().isEmpty());
	}

	@After
	public void logout() throws Exception {
		StandIn.ui(() -> {
			for (IWorkbenchPage page : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages())
				page.closeAllEditors(false);
			return null;
		});
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void myChangesCommandShowsThePersonalChangeWithItsFileAndBuild() throws Exception {
		// System.nanoTime makes each remote run's comment unique, so changes left over from
		// earlier tests are not confused with this one.
		RemoteRunSessionData session = remoteRun("one\ntwo\nthree\n", "view " + System.nanoTime(), "Demo_Build");
		ChangesView view = open();
		ProjectTreeChangeNode node = node(view, session.getChangeId());
		assertEquals(session.getChangeId(), node.getRemoteRunData().getChangeId());
		Collection<ProjectTreeNode> files = node.getChildren();
		assertEquals(1, files.size());
		String remoteId = ((ProjectTreeResourceNode) files.iterator().next()).getRemoteResource().getRemoteID();
		// The actual id is passed as the message, so a failed suffix check shows what was found.
		assertTrue(remoteId, remoteId.endsWith("/repo/trunk/Calc.txt"));
		assertTrue("the user's committed changes are shown too", nodes(view).stream().anyMatch(
				n -> !n.getChangeInfo().getModification().isPersonal() && n.getRemoteRunData() == null));
		select(view, node);
		// The details are filled after the selection and may lag behind it, so the test polls for
		// a Demo_Build configuration among the details items.
		StandIn.waitFor("the build of the change in the details", 10000, () -> detailsData(view).stream().anyMatch(
				d -> d instanceof BuildType && "Demo_Build".equals(((BuildType) d).getBuildTypeId())));
	}

	@Test
	public void doubleClickOnAFileComparesTheLocalFileWithTheServerContent() throws Exception {
		RemoteRunSessionData session = remoteRun("one\ntwo\nserver\n", "compare " + System.nanoTime(), "Demo_Build");
		edit("one\ntwo\nlocal\n");
		ChangesView view = open();
		ProjectTreeChangeNode node = node(view, session.getChangeId());
		ProjectTreeNode file = node.getChildren().iterator().next();
		// A one-element array lets the listener, an inner class, hand back the input it sees.
		StorageCompareInput[] input = new StorageCompareInput[1];
		IPartListener2 opened = new IPartListener2() {
			@Override
			public void partOpened(IWorkbenchPartReference ref) {
				// Only an editor whose input is a StorageCompareInput counts, so other parts that
				// open meanwhile do not set the result.
				if (ref.getPart(false) instanceof IEditorPart && ((IEditorPart) ref.getPart(false)).getEditorInput() instanceof StorageCompareInput)
					input[0] = (StorageCompareInput) ((IEditorPart) ref.getPart(false)).getEditorInput();
			}
		};
		IWorkbenchPage page = StandIn.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		StandIn.ui(() -> {
			page.addPartListener(opened);
			// Expands the change one level, so that the file's item exists as a widget before it
			// is searched for.
			view.getTreeViewer().setExpanded(node, 1);
			GroupTreeItem item = item(view.getTreeViewer().getControl(), file);
			assertTrue("no item of the file", item != null);
			// GroupTreeItem is a control of its own, so the double-click is sent to it as an event
			// rather than through the tree viewer.
			item.notifyListeners(SWT.MouseDoubleClick, new Event());
			return null;
		});
		try {
			StandIn.waitFor("the compare editor", 20000, () -> input[0] != null);
		} finally {
			// Removed in finally, on the UI thread, so a timeout does not leave the listener
			// attached to the page.
			Display.getDefault().syncExec(() -> page.removePartListener(opened));
		}
		ICompareInput result = (ICompareInput) input[0].getCompareResult();
		// The left side holds the local working copy, which was edited to "local"; the right side
		// holds the server's content from the remote run.
		assertEquals("one\ntwo\nlocal\n", text(((IStreamContentAccessor) result.getLeft()).getContents()));
		assertEquals("one\ntwo\nserver\n", text(((IStreamContentAccessor) result.getRight()).getContents()));
	}

	@Test
	public void aServerContentThatCannotBeFetchedIsAnErrorOfTheCompare() throws Exception {
		RemoteRunSessionData session = remoteRun("one\ntwo\nlost\n", "lost " + System.nanoTime(), "Demo_Build");
		ChangesView view = open();
		ProjectTreeResourceNode file = (ProjectTreeResourceNode) node(view, session.getChangeId()).getChildren().iterator().next();
		file.getVcsFileModification().setServerFacade(null); // its content can no longer be fetched
		IStorage right = ((IStorageComparable) file.getAdapter(IStorageComparable.class)).getRightStorage();
		try {
			right.getContents();
			// Reaching this line means getContents returned normally, so the test fails.
			throw new AssertionError("content given though it could not be fetched");
		} catch (CoreException e) {
			// The failure must surface as a CoreException whose message mentions "not bound".
			assertTrue(e.getMessage(), e.getMessage().contains("not bound"));
		}
	}

	@Test
	public void applyToLocalOverwritesTheFileWithThePersonalChange() throws Exception {
		RemoteRunSessionData session = remoteRun("one\ntwo\napplied\n", "apply " + System.nanoTime(), "Demo_Build");
		// The local file differs from the change, so applying must overwrite it.
		edit("one\ntwo\n");
		ChangesView view = open();
		select(view, node(view, session.getChangeId()));
		IAction apply = toolbarAction(view, ApplyChangesToLocal.class);
		assertTrue(apply.isEnabled());
		StandIn.ui(() -> {
			apply.run();
			return null;
		});
		// The confirmation dialog is titled with the action's text and is answered Yes. The file
		// is then polled, because the patch lands later.
		answer(apply.getText(), "Yes", null);
		StandIn.waitFor("the patched file", 20000, () -> {
			try {
				// A read that fails while the file is being written counts as not yet patched, so
				// the wait retries.
				return "one\ntwo\napplied\n".equals(read());
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void commitOfAFailedChangeAsksFirstThenCommitsWithTheComment() throws Exception {
		RemoteRunSessionData session = remoteRun("one\ntwo\ncommitted\n", "commit " + System.nanoTime(), "Demo_Tests");
		long id = session.getChangeId();
		// The change runs against Demo_Tests, whose build fails. A failed change makes Commit ask
		// for confirmation first.
		StandIn.waitFor("the failed build", 60000, () -> change(id).getChangeStatus() == UserChangeStatus.FAILED);
		ChangesView view = open();
		// The view may list the change before the status reaches FAILED, so the test waits for
		// both.
		StandIn.waitFor("the failed change in the view", 30000, () -> findNode(view, id) != null && findNode(view, id).getChangeInfo().getChangeStatus() == UserChangeStatus.FAILED);
		select(view, node(view, id));
		IAction commit = toolbarAction(view, CommitAction.class);
		assertTrue(commit.isEnabled());
		// The newest revision before the commit, used to prove that declining adds no revision.
		String before = sh("svn log -q -l 1 file://$PWD/repo/trunk");

		// asyncExec lets this thread go on to answer the dialog that the action opens. A blocking
		// call would leave nobody to press a button.
		Display.getDefault().asyncExec(commit::run);
		answer(commit.getText(), "No", null);
		// Gives a declined commit time to do anything before the check that the repository is
		// unchanged.
		Thread.sleep(1000);
		assertEquals(before, sh("svn log -q -l 1 file://$PWD/repo/trunk"));

		Display.getDefault().asyncExec(commit::run);
		answer(commit.getText(), "Yes", null);
		// The comment is typed into the dialog's first Text control before OK, so the commit
		// message can be matched in the log.
		answer("Commit Changes", "OK", shell -> PersonalChanges.findControl(shell, Text.class).setText("by hand " + id));
		StandIn.waitFor("the commit in the repository", 30000, () -> {
			try {
				return sh("svn log -l 1 file://$PWD/repo/trunk").contains("by hand " + id);
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("one\ntwo\ncommitted\n", sh("svn cat file://$PWD/repo/trunk/Calc.txt"));
		// The server records the commit as NORMAL once the plugin reports it.
		StandIn.waitFor("the commit status on the server", 30000, () -> change(id).getPersonalChangeDescriptor() != null
				&& change(id).getPersonalChangeDescriptor().getStatus() == jetbrains.buildServer.messages.Status.NORMAL);
		StandIn.waitFor("the change shown committed", 30000, () -> label(view, id).message.contains(", committed"));
		select(view, node(view, id));
		// Each poll reselects the node that findNode now returns, then reads the action's
		// enablement.
		StandIn.waitFor("Commit disabled after the commit", 10000, () -> {
			select(view, findNode(view, id));
			return !commit.isEnabled();
		});
	}

	@Test
	public void commitOfAChangeWithoutLocalChangesIsCancelledAndTheServerToldSo() throws Exception {
		RemoteRunSessionData session = remoteRun("one\ntwo\nreverted\n", "revert " + System.nanoTime(), "Demo_Build");
		long id = session.getChangeId();
		// Reverting the working copy leaves nothing local to commit.
		sh("cd wc && svn revert -q Calc.txt");
		// Tells the workspace about the revert, which was made outside Eclipse; depth 0 refreshes
		// only the file itself.
		PersonalChanges.file().refreshLocal(0, null);
		// A Demo_Build change finishes CHECKED, so Commit skips the confirmation asked for failed
		// changes.
		StandIn.waitFor("the successful build", 60000, () -> change(id).getChangeStatus() == UserChangeStatus.CHECKED);
		ChangesView view = open();
		StandIn.waitFor("the successful change in the view", 30000, () -> findNode(view, id) != null && findNode(view, id).getChangeInfo().getChangeStatus() == UserChangeStatus.CHECKED);
		select(view, node(view, id));
		IAction commit = toolbarAction(view, CommitAction.class);
		assertTrue(commit.isEnabled());
		String before = sh("svn log -q -l 1 file://$PWD/repo/trunk");
		Display.getDefault().asyncExec(commit::run);
		// With no confirmation, the first dialog is the comment dialog; after OK, the plugin
		// reports Commit Cancelled.
		answer("Commit Changes", "OK", null);
		answer("Commit Cancelled", "Close", null);
		// A cancelled commit is reported to the server as FAILURE.
		StandIn.waitFor("the failed commit status on the server", 30000, () -> change(id).getPersonalChangeDescriptor() != null
				&& change(id).getPersonalChangeDescriptor().getStatus() == jetbrains.buildServer.messages.Status.FAILURE);
		assertEquals(before, sh("svn log -q -l 1 file://$PWD/repo/trunk"));
		// The label's message and error message are both checked, because the view must show why
		// the commit failed.
		StandIn.waitFor("the change shown with its failed commit", 30000, () -> label(view, id).message.contains(", commit failed")
				&& "Commit failed".equals(label(view, id).errorMessage));
	}

	@Test
	public void removeAllDropsOnlySuccessfulChangesAndRemoveTheSelectedOne() throws Exception {
		RemoteRunSessionData ok = remoteRun("one\ntwo\nok\n", "ok " + System.nanoTime(), "Demo_Build");
		RemoteRunSessionData failed = remoteRun("one\ntwo\nfailed\n", "failed " + System.nanoTime(), "Demo_Tests");
		StandIn.waitFor("both builds finished", 60000, () -> change(ok.getChangeId()).getChangeStatus() == UserChangeStatus.CHECKED
				&& change(failed.getChangeId()).getChangeStatus() == UserChangeStatus.FAILED);
		ChangesView view = open();
		// Waits until the failed change is shown, so that the bulk removal acts on a view that
		// holds both changes.
		node(view, failed.getChangeId());
		StandIn.ui(() -> {
			// Only the CHECKED change must go; the FAILED one stays.
			toolbarAction(view, "Remove Successful Changes").run();
			return null;
		});
		// contains compares session objects with equals.
		List<RemoteRunSessionData> sessions = Activator.getDefault().getSnapshot().getPersonalSnapshot().getSessions();
		assertFalse(sessions.contains(ok));
		assertTrue(sessions.contains(failed));

		select(view, node(view, failed.getChangeId()));
		StandIn.ui(() -> {
			toolbarAction(view, "Remove").run();
			return null;
		});
		// The session list is read again after the removal, not reused from above.
		assertFalse(Activator.getDefault().getSnapshot().getPersonalSnapshot().getSessions().contains(failed));
		StandIn.waitFor("the change gone from the view", 10000, () -> findNode(view, failed.getChangeId()) == null);
	}

	@Test
	public void detailsShowEachBuildOfAConfigurationOnItsOwnRow() throws Exception {
		BuildType type = Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().findConfigurationById("Demo_Build");
		// Build 103 serves as the fixed-in build and build 101 as the current build of Demo_Build.
		Build fixed = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(103);
		Build current = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(101);
		UserChangeInfo committed = Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().getChanges().iterator().next();
		// Reuses the first committed modification, giving Demo_Build as its configuration with
		// those two builds; the other arguments are null.
		UserChangeInfo info = new UserChangeInfo(committed.getModification(), List.of(type), null,
				Map.of("Demo_Build", fixed), Map.of("Demo_Build", current), null);
		String[] rows = StandIn.ui(() -> {
			Shell shell = new Shell();
			try {
				ChangeDetailsControl details = new ChangeDetailsControl();
				details.createControl(new FormToolkit(shell.getDisplay()), shell);
				details.update(new ProjectTreeChangeNode(null, info) {});
				// The tree's first item is the configuration, and its children are the build rows,
				// in the order checked below.
				TreeItem[] builds = PersonalChanges.findControl(shell, Tree.class).getItem(0).getItems();
				return new String[] {builds[0].getText(), builds[1].getText()};
			} finally {
				shell.dispose();
			}
		});
		assertEquals("Fixed in: (first run pending) #8 Success", rows[0]);
		assertEquals("Current build: #7 Success", rows[1]);
	}

	@Test
	public void commentBoxWithoutRecentCommentsStartsWithTheInitialComment() throws Exception {
		String comment = StandIn.ui(() -> {
			Shell shell = new Shell();
			try {
				// No recent comments are passed, so the box starts with the initial comment given
				// here.
				return new CommentsComposite(shell, SWT.NONE, null, null, "fix the division", true).getComment();
			} finally {
				shell.dispose();
			}
		});
		assertEquals("fix the division", comment);
	}

	/** Opens the view through the My Changes command. */
	private static ChangesView open() throws Exception {
		return StandIn.ui(() -> {
			// Runs the My Changes command, then looks the view up by id on the active page.
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(
					"jetbrains.teamcity.core.commands.viewPersonalChanges", null);
			return (ChangesView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(ChangesView.VIEW_ID);
		});
	}

	/** The node of the change in the view, once the view shows it. */
	private static ProjectTreeChangeNode node(ChangesView view, long id) throws Exception {
		ProjectTreeChangeNode[] node = new ProjectTreeChangeNode[1];
		// The assignment inside the condition keeps the node that ended the wait, so it can be
		// returned.
		StandIn.waitFor("change " + id + " in the view", 30000, () -> (node[0] = findNode(view, id)) != null);
		return node[0];
	}

	private static ProjectTreeChangeNode findNode(ChangesView view, long id) {
		for (ProjectTreeChangeNode node : nodes(view)) {
			// Matches by modification id and returns the first match, or null when the view does
			// not show the change.
			if (node.getChangeInfo().getModification().getId() == id)
				return node;
		}
		return null;
	}

	/** The change nodes of the view, under their days. */
	private static List<ProjectTreeChangeNode> nodes(ChangesView view) {
		List<ProjectTreeChangeNode> nodes = new ArrayList<ProjectTreeChangeNode>();
		Display.getDefault().syncExec(() -> {
			Object root = view.getTreeViewer().getInput();
			// A null input yields no nodes. Only direct children of day nodes that are change
			// nodes are collected.
			for (ProjectTreeNode day : root == null ? new ArrayList<ProjectTreeNode>() : ((ProjectTreeNode) root).getChildren()) {
				for (ProjectTreeNode change : day.getChildren()) {
					if (change instanceof ProjectTreeChangeNode)
						nodes.add((ProjectTreeChangeNode) change);
				}
			}
		});
		return nodes;
	}

	/** What the view shows for the change. */
	private static GroupTreeItemInfo label(ChangesView view, long id) {
		GroupTreeItemInfo info = new GroupTreeItemInfo();
		// Fills a new info object through the view's label provider, reading the message and error
		// message the tree would display.
		Display.getDefault().syncExec(() -> ((IGroupTreeLabelProvider) view.getLabelProvider()).fillElementInfo(findNode(view, id), info));
		return info;
	}

	private static void select(ChangesView view, Object node) {
		// The second argument reveals the node, so its row is scrolled into view.
		Display.getDefault().syncExec(() -> view.getTreeViewer().setSelection(new StructuredSelection(node), true));
	}

	/** The data of the items (configurations and builds) of the details part. */
	private static List<Object> detailsData(ChangesView view) {
		List<Object> data = new ArrayList<Object>();
		Display.getDefault().syncExec(() -> {
			// The details tree is found by climbing three parents from the view's tree to a
			// composite that holds both; this depends on that layout.
			Tree tree = PersonalChanges.findControl((Composite) view.getTreeViewer().getControl().getParent().getParent().getParent(), Tree.class);
			for (TreeItem item : tree.getItems())
				data.add(item.getData());
		});
		return data;
	}

	private static GroupTreeItem item(Control control, Object data) {
		// Depth-first search: returns the first GroupTreeItem whose data equals the node, or null.
		if (control instanceof GroupTreeItem && data.equals(control.getData()))
			return (GroupTreeItem) control;
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				GroupTreeItem found = item(child, data);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static IAction toolbarAction(ChangesView view, Object kind) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem) {
				IAction action = ((ActionContributionItem) item).getAction();
				// A Class argument matches actions that are its instances; any other argument
				// matches an action's text.
				if (kind instanceof Class ? ((Class<?>) kind).isInstance(action) : kind.equals(action.getText()))
					return action;
			}
		}
		throw new AssertionError("no toolbar action " + kind);
	}

	private static String text(InputStream in) throws Exception {
		// try-with-resources closes the compare content's stream once it has been read.
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
