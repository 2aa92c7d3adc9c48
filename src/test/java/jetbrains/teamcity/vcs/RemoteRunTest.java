/*
 * Tests the remote-run workflow on a Subversion working copy that is created here and also opened
 * as an Eclipse project. Setup builds the repository and checkout with the svn command-line tools
 * and points two server configurations at it; teardown points them back. The tests run in name
 * order and share the working copy. The changes made in test a are still pending in b and c, test
 * d commits them, and f changes a file again after that commit. The helpers read the provider's
 * subscriber, the server state from StandIn.server() and SWT widgets, and each test checks the
 * results against `svn` output.
 */
package jetbrains.teamcity.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.AddToQueueRequest;
import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.notification.EventType;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.jobs.RemoteRunScheduleJob;
import jetbrains.teamcity.core.remote.RemoteRunCustomData;
import jetbrains.teamcity.core.remote.RemoteRunPreferencesHelper;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.actions.RemoteRunAction;
import jetbrains.teamcity.ui.decorators.RemoteRunLightweightDecorator;
import jetbrains.teamcity.vcs.ui.TCSubscriberView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.handlers.IHandlerService;
import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import standin.State;

/**
 * Remote run on a Subversion working copy made here (a file:// repository in a temporary folder, which the stand-in's
 * Demo configurations name as their VCS root while these tests run), through the generic command-line provider.
 */
@RunWith(IdeTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteRunTest {
	/**
	 * ourDir is the temporary root that holds both `repo` and `wc`. ourWc is the checkout, which
	 * is also the location of the Eclipse project.
	 */
	private static File ourDir, ourWc;
	/**
	 * The trunk URL. It is both the prefix of every remote ID the tests expect and the VCS root
	 * given to the two Demo configurations.
	 */
	private static String ourUrl;
	private static IProject ourProject;
	/**
	 * The original vcsRoot of each configuration that workingCopy redirects, so that cleanUp can
	 * put each one back.
	 */
	private static final Map<String, String> ourRoots = new HashMap<String, String>();

	/**
	 * Runs the command through `sh -c` with stderr merged into stdout. All output is read before
	 * waitFor, so a full pipe cannot stall the process. A nonzero exit status fails the test with
	 * the command and its output as the message.
	 */
	private static String sh(String cmd) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(cmd + "\n" + out, 0, p.waitFor());
		return out;
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(ourWc, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The refresh makes the workspace see the new bytes. Without it, the subscriber would not
		// report the file as out of sync.
		ourProject.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	@BeforeClass
	public static void workingCopy() throws Exception {
		ourDir = Files.createTempDirectory("tc-svn").toFile();
		ourWc = new File(ourDir, "wc");
		// The URL is built from the absolute temporary path, so each run gets its own repository.
		ourUrl = "file://" + ourDir.getAbsolutePath() + "/repo/trunk";
		// Creates the repository, makes the trunk directory in one commit, and checks trunk out as
		// `wc`.
		sh("cd " + ourDir + " && svnadmin create repo && svn mkdir -q -m init " + ourUrl + " && svn co -q " + ourUrl + " wc");
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProjectDescription d = ws.newProjectDescription("remote-run-wc");
		d.setLocation(Path.fromOSString(ourWc.getAbsolutePath()));
		ourProject = ws.getRoot().getProject("remote-run-wc");
		// The project is created at the checkout's location, so its `.project` file lands inside
		// the working copy and is versioned at the add below.
		ourProject.create(d, null);
		ourProject.open(null);
		// This committed text is the base that test a reads back from the sync info.
		Files.write(new File(ourWc, "a.txt").toPath(), "one\ntwo\nthree\n".getBytes(StandardCharsets.UTF_8));
		// The update after the commit brings the working copy to the new revision, so the
		// committed files start out clean.
		sh("cd " + ourWc + " && svn add -q .project a.txt && svn commit -q -m first && svn update -q");
		State state = StandIn.server().getState();
		for (String id : new String[] { "Demo_Build", "Demo_Tests" }) {
			// The original root is saved before it is overwritten, so cleanUp can restore it.
			ourRoots.put(id, state.configs.get(id).vcsRoot);
			state.configs.get(id).vcsRoot = ourUrl;
		}
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		State state = StandIn.server().getState();
		// Restores every configuration that workingCopy redirected, using the saved roots.
		for (Map.Entry<String, String> e : ourRoots.entrySet()) {
			state.configs.get(e.getKey()).vcsRoot = e.getValue();
		}
		// Deletes the project without deleting its content; the shell command below then removes
		// the repository and the checkout.
		ourProject.delete(false, true, null);
		sh("rm -rf " + ourDir);
	}

	@After
	public void logout() {
		// Logs out after every test, so a test that needs the server logs in itself.
		Activator.getDefault().getSnapshot().logout();
	}

	/**
	 * Collects the item labels depth first, each parent before its children, into the list it is
	 * given.
	 */
	private static List<String> items(TreeItem[] items, List<String> out) {
		for (TreeItem i : items) {
			out.add(i.getText());
			items(i.getItems(), out);
		}
		return out;
	}

	private static SyncInfoTree outgoing(TCWorkspaceRemoteRunProvider provider) throws Exception {
		Subscriber sub = provider.getSubscriber();
		// The refresh comes first, so the collected tree reflects the disk as it is now and not a
		// cached scan.
		sub.refresh(sub.roots(), IResource.DEPTH_INFINITE, new NullProgressMonitor());
		SyncInfoTree tree = new SyncInfoTree();
		sub.collectOutOfSync(sub.roots(), IResource.DEPTH_INFINITE, tree, new NullProgressMonitor());
		return tree;
	}

	/** The configuration of that id among those the server finds applicable to the outgoing changes. */
	private static BuildType applicable(TCWorkspaceRemoteRunProvider provider, String id) throws Exception {
		List<String> ids = new ArrayList<String>();
		// Each outgoing sync info carries a remote ID, which is the trunk URL plus the file path.
		// The server decides which configurations apply from these IDs.
		for (SyncInfo i : outgoing(provider).getSyncInfos()) {
			ids.add(((ITCSyncInfo) i).getRemoteID());
		}
		// The result is grouped, so every group is searched. The first configuration whose id
		// matches is returned.
		for (Collection<BuildType> types : Util.getApplicableConfigurations(ids, new NullProgressMonitor()).values()) {
			for (BuildType t : types) {
				if (t.getBuildTypeId().equals(id)) {
					return t;
				}
			}
		}
		throw new AssertionError(id + " is not applicable to " + ids);
	}

	private static State.Change personalChange(String description) throws Exception {
		// Returns the first personal change with this exact description, or null if there is none.
		for (State.Change c : StandIn.server().getState().changes.values()) {
			if (c.personal && description.equals(c.description)) {
				return c;
			}
		}
		return null;
	}

	private static State.Build personalBuild(State.Change change) throws Exception {
		for (State.Build b : StandIn.server().getState().builds.values()) {
			// A null change yields null, because the guard comes before the id comparison.
			if (b.personal && change != null && b.personalChangeId == change.id) {
				return b;
			}
		}
		return null;
	}

	/** Job 1: the command opens the local changes view with the outgoing changes; their base is the committed text. */
	@Test
	public void a_localChangesCommandShowsOutgoingChanges() throws Exception {
		// Changes the committed a.txt and adds an unversioned b.txt. Both are still pending in the
		// tests that follow.
		write("a.txt", "one\nTWO\nthree\n");
		write("b.txt", "new file\n");
		StandIn.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("jetbrains.teamcity.core.commands.viewLocalChanges", null));
		TCSubscriberView view = StandIn.ui(() -> (TCSubscriberView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().findView(TCSubscriberView.VIEW_ID));
		assertNotNull(view);
		List<String> texts = new ArrayList<String>();
		// Labels are read again on each poll after expanding the whole tree, because the view
		// fills in asynchronously. Checked exceptions are wrapped because the condition lambda
		// cannot throw them.
		StandIn.waitFor("a.txt and b.txt in the view", 30000, () -> {
			try {
				texts.clear();
				texts.addAll(StandIn.ui(() -> {
					TreeViewer v = (TreeViewer) view.getConfig().getPage().getViewer();
					v.expandAll();
					return items(v.getTree().getItems(), new ArrayList<String>());
				}));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return texts.toString().contains("a.txt") && texts.toString().contains("b.txt");
		});
		TCWorkspaceRemoteRunProvider provider = Activator.getDefault().getProvider();
		try {
			SyncInfoTree tree = outgoing(provider);
			SyncInfo a = tree.getSyncInfo(ourProject.getFile("a.txt"));
			// The remote ID is the trunk URL followed by the project-relative path.
			assertEquals(ourUrl + "/a.txt", ((ITCSyncInfo) a).getRemoteID());
			String base = new String(a.getBase().getStorage(null).getContents().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals("one\ntwo\nthree\n", base);
			assertNotNull(tree.getSyncInfo(ourProject.getFile("b.txt")));
		} finally {
			// Releases the provider in every case once its subscriber has been used.
			provider.release();
		}
	}

	/** Job 4, failure branch: a failing personal build with "commit if successful" commits nothing. */
	@Test
	public void b_failedPersonalBuildCommitsNothing() throws Exception {
		assertTrue(StandIn.login("admin", "admin").isOK());
		TCWorkspaceRemoteRunProvider provider = Activator.getDefault().getProvider();
		// Needs the login above, because applicability is asked of the server.
		BuildType tests = applicable(provider, "Demo_Tests");
		RemoteRunScheduleJob job = new RemoteRunScheduleJob(provider, false, "failing run", outgoing(provider),
				Collections.singletonList(tests), PreTestedCommitType.COMMIT_IF_SUCCESSFUL);
		job.schedule();
		// join only waits for the upload and queueing. An OK result says nothing about the build
		// outcome, which is checked separately below.
		job.join();
		assertTrue(String.valueOf(job.getResult()), job.getResult().isOK());
		State.Change change = personalChange("failing run");
		assertNotNull(change);
		// The test expects the server to fail the Demo_Tests personal build. It waits until that
		// build has finished with FAILURE.
		StandIn.waitFor("the failed personal build", 60000, () -> {
			try {
				State.Build b = personalBuild(change);
				return b != null && b.finished != null && "FAILURE".equals(b.status);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Gives a conditional commit time to happen, if one were going to, before the checks that
		// none did.
		Thread.sleep(5000);
		// a.txt still shows as modified locally, and the run's description never reached the
		// repository log.
		assertTrue(sh("cd " + ourWc + " && svn status").contains("a.txt"));
		assertFalse(sh("svn log " + ourUrl).contains("failing run"));
	}

	/**
	 * Job 3: a saved customisation (top of the queue, a parameter) decorates the configuration and goes with the
	 * personal build that RemoteRunScheduleJob queues.
	 */
	@Test
	public void c_customisationGoesWithThePersonalBuild() throws Exception {
		assertTrue(StandIn.login("admin", "admin").isOK());
		TCWorkspaceRemoteRunProvider provider = Activator.getDefault().getProvider();
		BuildType build = applicable(provider, "Demo_Build");
		Map<String, RemoteRunCustomData> holder = new HashMap<String, RemoteRunCustomData>();
		// Saves a customisation for Demo_Build with its top-of-queue flag set and the parameter
		// build.mode=debug. The assertions at the end expect both on the queued build.
		holder.put("Demo_Build", new RemoteRunCustomData(null, true, false, null,
				Collections.singletonMap("build.mode", "debug"), null));
		new RemoteRunPreferencesHelper(Platform.getPreferencesService()).save(holder);
		// The decorator is created before the broadcast, so it exists when the change notification
		// is sent.
		RemoteRunLightweightDecorator decorator = new RemoteRunLightweightDecorator();
		Activator.broadcastPropertyChange(new PropertyChangeEvent(this, "jetbrains.teamcity.core.remote_run_custom_data_changed", null, holder));
		// A one-element array lets the Decoration report the suffix back to the test.
		String[] suffix = new String[1];
		decorator.decorate(build, new Decoration(suffix));
		decorator.dispose();
		// A non-null suffix shows that the decorator marked the configuration as customised.
		assertNotNull(suffix[0]);
		try {
			RemoteRunScheduleJob job = new RemoteRunScheduleJob(provider, false, "customised run", outgoing(provider),
					Collections.singletonList(build), PreTestedCommitType.NONE);
			job.schedule();
			job.join();
			assertTrue(String.valueOf(job.getResult()), job.getResult().isOK());
		} finally {
			// Clears the saved customisations in every case, so later tests queue plain builds.
			new RemoteRunPreferencesHelper(Platform.getPreferencesService()).save(new HashMap<String, RemoteRunCustomData>());
		}
		State.Build b = personalBuild(personalChange("customised run"));
		assertNotNull(b);
		assertTrue(b.onTop);
		// The parameter reaches the build with a `system.` prefix added to its name.
		assertEquals("debug", b.params.get("system.build.mode"));
	}

	/**
	 * Jobs 2 and 4: the remote-run action of the view opens the wizard; Finish uploads the changes, queues the chosen
	 * configuration's personal build and, when it succeeds, commits the files, an svn-added one (sent as new) too.
	 */
	@Test
	public void d_remoteRunWizardCommitsAfterSuccess() throws Exception {
		assertTrue(StandIn.login("admin", "admin").isOK());
		write("c.txt", "added\n");
		// The svn-added c.txt has no base revision, so the patch must send it as a new file.
		sh("cd " + ourWc + " && svn add -q c.txt");
		IDialogSettings root = Activator.getDefault().getDialogSettings();
		// Presets the wizard's stored settings: Demo_Build is selected, the commit happens only on
		// build success, and no confirmation is asked. This lets Finish proceed without further
		// input.
		IDialogSettings sec = root.getSection("jetbrains.teamcity.ui.remoteRunDialog");
		if (sec == null) {
			sec = root.addNewSection("jetbrains.teamcity.ui.remoteRunDialog");
		}
		sec.put(".configurations", new String[] { "Demo_Build" });
		sec.put("commit", true);
		sec.put("commit_if_build_success", true);
		sec.put("commit_if_no_new_tests_failed", false);
		sec.put("confirm", false);
		// The change count before the run lets the test check that the run added a change.
		int before = StandIn.server().getState().changes.size();
		TCSubscriberView view = StandIn.ui(() -> (TCSubscriberView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(TCSubscriberView.VIEW_ID));
		// a.txt's editor holds an unsaved change: the run with nothing selected asks to save it first
		ITextEditor editor = StandIn.ui(() -> (ITextEditor) IDE.openEditor(view.getSite().getPage(), ourProject.getFile("a.txt")));
		StandIn.ui(() -> {
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("one\nTWO\nthree\nsaved\n");
			return null;
		});
		// The action runs asynchronously on the display thread, so its modal dialogs do not block
		// the test thread that answers them.
		Display.getDefault().asyncExec(() -> {
			RemoteRunAction action = new RemoteRunAction();
			action.init(view);
			action.run();
		});
		StandIn.waitFor("the save question", 30000, () -> {
			try {
				return StandIn.ui(() -> {
					// Presses the default button of the save question as soon as it appears.
					Shell save = StandIn.shell("Save Resource");
					if (save != null) {
						save.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
					return save != null;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Shell[] shell = new Shell[1];
		StandIn.waitFor("the wizard", 60000, () -> {
			try {
				shell[0] = StandIn.ui(() -> {
					for (Shell s : Display.getDefault().getShells()) {
						// The wizard's shell is recognised by the WizardDialog in its data and by
						// its title.
						if (s.getData() instanceof WizardDialog && "TeamCity Remote Run".equals(s.getText())) {
							return s;
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return shell[0] != null;
		});
		// Reflection is needed because Dialog.getButton is protected.
		Method getButton = Dialog.class.getDeclaredMethod("getButton", int.class);
		getButton.setAccessible(true);
		// Finish is pressed only once it is enabled, after the wizard has loaded its pages.
		StandIn.waitFor("Finish enabled", 30000, () -> {
			try {
				return StandIn.ui(() -> ((Button) getButton.invoke(shell[0].getData(), IDialogConstants.FINISH_ID)).isEnabled());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		StandIn.ui(() -> {
			((Button) getButton.invoke(shell[0].getData(), IDialogConstants.FINISH_ID)).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		// An empty `svn status` means all of a.txt, b.txt and c.txt were committed after the build
		// succeeded. An svn error counts as not yet and is polled again.
		StandIn.waitFor("the commit after the personal build", 90000, () -> {
			try {
				return sh("cd " + ourWc + " && svn status").trim().isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		State.Change change = null;
		// Takes the last change the server's map yields as the one this run created.
		for (State.Change c : StandIn.server().getState().changes.values()) {
			change = c;
		}
		assertTrue(StandIn.server().getState().changes.size() > before);
		assertEquals("ifSuccessful", change.commitType);
		assertEquals("Demo_Build", personalBuild(change).configId);
		assertTrue(sh("svn cat " + ourUrl + "/b.txt").contains("new file"));
		// The line typed into the editor reached the repository, so the save was taken before the
		// upload.
		assertTrue(sh("svn cat " + ourUrl + "/a.txt").contains("saved"));
		StandIn.ui(() -> {
			// Closes the editor without saving, so no dirty editor is left for later tests.
			editor.close(false);
			return null;
		});
		assertTrue(new String(change.patch, StandardCharsets.UTF_8).contains("--- /dev/null\t(revision empty)\n+++ "
				+ ourUrl + "/c.txt\t(working copy)\n@@ -0,0 +1,1 @@\n+added\n"));
		// Waits until the server also records the commit as done.
		StandIn.waitFor("the commit status on the server", 30000, () -> "NORMAL".equals(commitStatus()));
	}

	/**
	 * Job 1 after job 4: once the commit has emptied the view, a later change shows in it without a rescan, and the
	 * view's context menu offers the remote run and the shelve commands for it.
	 */
	@Test
	public void f_laterChangeShowsInTheViewAfterTheCommit() throws Exception {
		// By now test d's commit has emptied the view. The new edit must appear in it without a
		// rescan being started.
		TCSubscriberView view = StandIn.ui(() -> (TCSubscriberView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(TCSubscriberView.VIEW_ID));
		TreeViewer viewer = (TreeViewer) view.getConfig().getPage().getViewer();
		write("a.txt", "one\ntwo\nthree\nfour\n");
		TreeItem[] item = new TreeItem[1];
		StandIn.waitFor("a.txt in the view again", 30000, () -> {
			try {
				item[0] = StandIn.ui(() -> {
					viewer.expandAll();
					return find(viewer.getTree().getItems(), "a.txt");
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return item[0] != null;
		});
		List<String> labels = StandIn.ui(() -> {
			// The menu is filled for the selected item when SWT.Show is sent to it. The `&`
			// mnemonic markers are stripped before the labels are compared.
			viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(item[0].getData()));
			org.eclipse.swt.widgets.Menu menu = viewer.getTree().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			List<String> out = new ArrayList<String>();
			for (org.eclipse.swt.widgets.MenuItem i : menu.getItems()) {
				out.add(i.getText().replace("&", ""));
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return out;
		});
		assertTrue(labels.toString(), labels.contains("Remote Run...") && labels.contains("Shelve..."));
	}

	/** Job 1: a working copy first asked about while the generic provider is off is served once it is turned on. */
	@Test
	public void g_workingCopyAskedAboutWhileProviderOffIsServedOnceOn() throws Exception {
		// A second checkout of the same trunk, opened as a separate project.
		sh("cd " + ourDir + " && svn co -q " + ourUrl + " wc2");
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// The generic provider is turned off before the project opens, so the first questions
		// about it come while the provider is off.
		store.setValue("jetbrains.teamcity.remoterun.use.generic", false);
		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("remote-run-wc2");
		IProjectDescription d = ResourcesPlugin.getWorkspace().newProjectDescription(other.getName());
		d.setLocation(Path.fromOSString(new File(ourDir, "wc2").getAbsolutePath()));
		TCWorkspaceRemoteRunProvider provider = Activator.getDefault().getProvider();
		try {
			other.create(d, null);
			other.open(null);
			// Waits until no job named "Generic command-line VCS" is left, so all scans started by
			// the opening are over.
			StandIn.waitFor("the scans after the opening", 30000, () -> java.util.Arrays.stream(Job.getJobManager().find(null))
					.noneMatch(j -> "Generic command-line VCS".equals(j.getName())));
			assertFalse(provider.getSubscriber().isSupervised(other.getFile("a.txt")));
			// Restoring the default turns the provider back on, and the same file is then
			// supervised without the project being reopened.
			store.setToDefault("jetbrains.teamcity.remoterun.use.generic");
			assertTrue(provider.getSubscriber().isSupervised(other.getFile("a.txt")));
		} finally {
			// Restores the preference even when an assertion has failed, so later tests see the
			// default.
			store.setToDefault("jetbrains.teamcity.remoterun.use.generic");
			provider.release();
			other.delete(false, true, null);
		}
	}

	/**
	 * Depth-first search that returns the first item whose label starts with the text, or null if
	 * there is none.
	 */
	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			TreeItem found = i.getText().startsWith(text) ? i : find(i.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the commit status of the last change the map yields, or null if there are no changes
	 * or the read fails.
	 */
	private static String commitStatus() {
		try {
			String status = null;
			for (State.Change c : StandIn.server().getState().changes.values()) {
				status = c.commitStatus;
			}
			return status;
		} catch (Exception e) {
			return null;
		}
	}

	/** Job 5: the notification filter lets through the builds of the configurations the open working copy maps to. */
	@Test
	public void e_notificationsOfMappedConfigurationsOnly() throws Exception {
		// A copy-on-write list, so the test thread can stream it while the listener appends to it.
		List<NotificationMessage> messages = new CopyOnWriteArrayList<NotificationMessage>();
		TeamCityIDEAdapter listener = new TeamCityIDEAdapter() {
			@Override
			public void onMessageReceived(@NotNull NotificationMessage message, boolean someFilterIsApplied) {
				messages.add(message);
			}
		};
		assertTrue(StandIn.login("jdoe", "secret").isOK());
		// Notifications are filtered by the mapped working copies. The wait ensures that the trunk
		// URL is among the sample paths before any build is queued.
		StandIn.waitFor("the working copy mapped", 30000,
				() -> Activator.getDefault().getIDE().getSamplePaths().toString().contains(ourUrl));
		Activator.getDefault().getNotificationDispatcher().addListener(listener, NotificationDispatcher.Scope.ALL);
		try {
			State state = StandIn.server().getState();
			// The nightly build is queued first and allowed to finish, so any start message for it
			// would arrive before Demo_Build's start.
			Activator.getDefault().getSnapshot().getServerFacade().addToQueue(
					Collections.singletonList(new AddToQueueRequest("Tools_Nightly", -1)), "test");
			StandIn.waitFor("the nightly build", 60000, () -> {
				List<State.Build> builds = state.buildsOf("Tools_Nightly");
				return !builds.isEmpty() && builds.get(0).finished != null;
			});
			Activator.getDefault().getSnapshot().getServerFacade().addToQueue(
					Collections.singletonList(new AddToQueueRequest("Demo_Build", -1)), "test");
			StandIn.waitFor("Demo_Build's start", 60000, () -> messages.stream().anyMatch(
					m -> m.getEventType() == EventType.BUILD_STARTED && "Demo_Build".equals(m.getBuildTypeId())));
			// Once Demo_Build's start has been received, a missing Tools_Nightly start shows that
			// the filter dropped it.
			assertFalse(messages.stream().anyMatch(
					m -> m.getEventType() == EventType.BUILD_STARTED && "Tools_Nightly".equals(m.getBuildTypeId())));
		} finally {
			Activator.getDefault().getNotificationDispatcher().removeListener(listener);
		}
	}

	/** Collects the suffix a decorator adds. */
	private static class Decoration implements IDecoration {
		private final String[] mySuffix;

		Decoration(String[] suffix) {
			mySuffix = suffix;
		}

		public void addPrefix(String prefix) {
		}

		public void addSuffix(String suffix) {
			mySuffix[0] = suffix;
		}

		public void addOverlay(org.eclipse.jface.resource.ImageDescriptor overlay) {
		}

		public void addOverlay(org.eclipse.jface.resource.ImageDescriptor overlay, int quadrant) {
		}

		public void setForegroundColor(org.eclipse.swt.graphics.Color color) {
		}

		public void setBackgroundColor(org.eclipse.swt.graphics.Color color) {
		}

		public void setFont(org.eclipse.swt.graphics.Font font) {
		}

		public org.eclipse.jface.viewers.IDecorationContext getDecorationContext() {
			return DecorationContext.DEFAULT_CONTEXT;
		}
	}
}
