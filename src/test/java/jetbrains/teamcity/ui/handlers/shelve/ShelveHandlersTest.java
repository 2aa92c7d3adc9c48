/*
 * Runs the shelve commands by id on selections of workspace files, change sets and shelved
 * members, answers their dialogs with press, and checks ShelveManager's sets and the workspace
 * afterwards. The ids are CMD plus add, unshelve, delete, compareWithWorkspace, markAsMerged or
 * reassign. Project, file, read, runCommand and press come from ShelfViewTest. Sets are made
 * either directly with shelved or through the shelve dialog with newSet. Because a command's
 * effect appears later, tests look sets up again with named inside waitFor. The Subversion tests
 * build their project with svnProject, which runs the svnadmin and svn programs as external
 * processes.
 */
package jetbrains.teamcity.ui.handlers.shelve;

import static jetbrains.teamcity.vcs.ui.ShelfViewTest.changedOnly;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.file;
import static jetbrains.teamcity.testing.StandIn.find;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.member;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.press;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.project;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.read;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.runCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedFile;
import jetbrains.teamcity.core.shelve.IShelvedResource;
import jetbrains.teamcity.core.shelve.ShelveManager;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.vcs.ui.ShelfViewTest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The shelve commands of the shelf's, the local changes' and the resource views' popup menus, run through the handlers
 * plugin.xml binds.
 */
@RunWith(IdeTestRunner.class)
public class ShelveHandlersTest {
	/**
	 * Command ids are this prefix plus a suffix; CMD + "add" gives
	 * "jetbrains.teamcity.core.commands.shelve.add".
	 */
	private static final String CMD = "jetbrains.teamcity.core.commands.shelve.";

	private static IShelvedChangeSet shelved(String set, IFile... files) throws Exception {
		// Makes the set through ShelveManager and shelves the files straight away, without the
		// dialog. Passing the same file twice yields one entry, since the files go through a
		// HashSet.
		IShelvedChangeSet s = ShelveManager.getInstance().createChangeSet(set, "");
		s.shelve(new HashSet<>(Arrays.asList(files)), new NullProgressMonitor());
		return s;
	}

	/** The set of that name, or null; looked up again when the shelve job adds a set meanwhile. */
	private static IShelvedChangeSet named(String name) {
		try {
			for (IShelvedChangeSet s : ShelveManager.getInstance().getChangeSets()) {
				// Names are compared exactly. A name typed with spaces is found only if the dialog
				// stored it trimmed.
				if (s.getName().equals(name)) {
					return s;
				}
			}
		} catch (java.util.ConcurrentModificationException e) {
			return named(name);
		}
		// Null when no set has that name; tests use this to wait for a set to disappear.
		return null;
	}

	private static void edit(IFile f, String content) throws Exception {
		f.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// Sets the file's local timestamp 60000 ms past the current time, so it differs from any
		// timestamp taken before the edit.
		f.setLocalTimeStamp(System.currentTimeMillis() + 60000);
	}

	/** Fills the shelve dialog for a new change set of that name. */
	private static boolean newSet(Shell shell, String name) {
		Button newSet = (Button) find(shell, c -> c instanceof Button && "New".equals(((Button) c).getText()));
		// The "New" button's selection flag is set and a Selection event is sent, so the dialog's
		// listener sees the choice. After that the first enabled Text gets the name.
		newSet.setSelection(true);
		newSet.notifyListeners(SWT.Selection, new Event());
		((Text) find(shell, c -> c instanceof Text && c.isEnabled())).setText(name);
		return true;
	}

	@Test
	public void shelveCommandPutsTheSelectedFilesIntoANewSet() throws Exception {
		IProject p = project("shelve-new");
		IFile a = file(p, "src/a.txt", "new a");
		IFile b = file(p, "b.txt", "new b");
		// Turns the changed-only option off, so the two new files count as candidates. The finally
		// block turns it back on for later tests.
		changedOnly(false);
		try {
			runCommand(CMD + "add", new StructuredSelection(new Object[] { a, b }));
			// The name is typed with surrounding spaces, and the set is then expected under
			// "new-set".
			press("TeamCity Shelve", "OK", shell -> newSet(shell, " new-set "));
			StandIn.waitFor("the new set with both files", 10000, () -> named("new-set") != null && named("new-set").members().size() == 2);
		} finally {
			changedOnly(true);
		}
		try (java.io.InputStream in = ((IShelvedFile) member(named("new-set"), "a.txt")).getContents()) {
			assertEquals("new a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The shelved member keeps its workspace path as origin, the project path plus
		// "src/a.txt".
		assertEquals(p.getFullPath().append("src/a.txt"), member(named("new-set"), "a.txt").getOrigin());
	}

	private static String run(java.io.File dir, String... command) throws Exception {
		// Runs the command in dir with stderr merged into stdout. The output becomes the assertion
		// message if the exit code is not 0.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	/** A project on a working copy of a new Subversion repository, with a.txt ("a") and b.txt ("b") committed. */
	private static IProject svnProject(String name) throws Exception {
		java.io.File repo = java.nio.file.Files.createTempDirectory("shelve-svn").toFile();
		run(repo, "svnadmin", "create", "repo");
		// The checkout goes to the workspace location under the project's name, so the project
		// made next sits on the working copy.
		java.io.File ws = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name).toFile();
		run(repo, "svn", "checkout", "-q", "file://" + repo + "/repo", ws.getPath());
		IProject p = project(name);
		file(p, "a.txt", "a");
		file(p, "b.txt", "b");
		// .project is committed too, so after shelving "svn status -q" can print nothing at all.
		run(ws, "svn", "add", "-q", "a.txt", "b.txt", ".project");
		run(ws, "svn", "commit", "-q", "-m", "both");
		return p;
	}

	@Test
	public void withChangedOnlyTheShelveCommandTakesJustTheChangedFilesOfAProject() throws Exception {
		IProject p = svnProject("shelve-changed");
		IFile a = p.getFile("a.txt");
		edit(a, "a changed");
		// The test depends on changed-only being on by default, so it checks that first.
		assertTrue(ShelfViewTest.changedOnlyDefault());
		// The whole project is selected. Only a.txt was edited, so the set may end up with that
		// single member.
		runCommand(CMD + "add", new StructuredSelection(p));
		press("TeamCity Shelve", "OK", shell -> newSet(shell, "changed-set"));
		StandIn.waitFor("the changed file shelved", 10000, () -> named("changed-set") != null && member(named("changed-set"), "a.txt") != null);
		assertEquals(1, named("changed-set").members().size());
	}

	@Test
	public void shelveFromTheProjectExplorerPutsTheFilesBackToTheirSvnBaseAndUnshelveBringsThemBack() throws Exception {
		IProject p = svnProject("shelve-explorer");
		IFile a = p.getFile("a.txt"), b = p.getFile("b.txt");
		edit(a, "a changed");
		edit(b, "b changed");
		shelveFromExplorer(p, "explorer-set", a, b);
		StandIn.waitFor("both files shelved and back to their base", 20000, () -> named("explorer-set") != null
				&& named("explorer-set").members().size() == 2 && !named("explorer-set").hasMergeConflict() && contentIs(a, "a") && contentIs(b, "b"));
		// "svn status -q" prints nothing when no versioned file is modified, so both files really
		// are back at their base.
		assertEquals("", run(p.getLocation().toFile(), "svn", "status", "-q"));
		IShelvedChangeSet moved = ShelveManager.getInstance().createChangeSet("explorer-moved", "");
		// a.txt moves into a second set. The assertion after it checks that the move does not
		// create a merge conflict.
		ShelveManager.getInstance().moveTo(moved, Collections.singleton(member(named("explorer-set"), "a.txt")));
		assertFalse("a moved file keeps its base", moved.hasMergeConflict());
		// Both sets are unshelved in one selection, so a.txt comes back from the moved set and
		// b.txt from the original one.
		runCommand(CMD + "unshelve", new StructuredSelection(new Object[] { named("explorer-set"), moved }));
		StandIn.waitFor("the changes back", 20000, () -> contentIs(a, "a changed") && contentIs(b, "b changed"));
	}

	@Test
	public void shelveRemovesAnAddedAndAnUnversionedFileAndUnshelveBringsThemBack() throws Exception {
		IProject p = svnProject("shelve-added");
		IFile added = file(p, "added.txt", "added"), unversioned = file(p, "new.txt", "new");
		// added.txt is scheduled for addition, while new.txt stays unversioned.
		run(p.getLocation().toFile(), "svn", "add", "-q", "added.txt");
		try {
			shelveFromExplorer(p, "added-set", added, unversioned);
			StandIn.waitFor("both files shelved and removed", 20000, () -> named("added-set") != null
					&& named("added-set").members().size() == 2 && !added.exists() && !unversioned.exists());
			runCommand(CMD + "unshelve", new StructuredSelection(named("added-set")));
			StandIn.waitFor("both files back", 20000, () -> contentIs(added, "added") && contentIs(unversioned, "new"));
			// After unshelving, added.txt is scheduled for addition again. new.txt is unversioned,
			// and -q leaves it out of the output.
			assertEquals("A       added.txt\n", run(p.getLocation().toFile(), "svn", "status", "-q"));
		} finally {
			p.delete(true, true, null); // the later remote runs take every change of the workspace
		}
	}

	/** Runs Shelve... of the Project Explorer's context menu on the files of the svn project, into a new set. */
	private static void shelveFromExplorer(IProject p, String set, IFile... files) throws Exception {
		// Refreshes the provider's subscriber for the project first, so the svn state is current
		// when the menu is built.
		Activator.getDefault().getProvider().getSubscriber().refresh(new IResource[] { p }, IResource.DEPTH_INFINITE, new NullProgressMonitor());
		StandIn.ui(() -> {
			CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView(IPageLayout.ID_PROJECT_EXPLORER);
			explorer.selectReveal(new StructuredSelection(files));
			Menu menu = explorer.getCommonViewer().getTree().getMenu();
			// The Show event lets the menu fill in its items before "Shelve..." is looked up. Hide
			// then closes it.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem i : menu.getItems()) {
				if ("Shelve...".equals(i.getText())) {
					i.notifyListeners(SWT.Selection, new Event());
				}
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return null;
		});
		// The shelve dialog is answered after the UI call returns. press then fills it with a new
		// set of the given name.
		press("TeamCity Shelve", "OK", shell -> newSet(shell, set));
	}

	private static boolean contentIs(IFile f, String content) {
		try {
			// Any failure to read, for example because the file does not exist, counts as not
			// matching, so a waitFor keeps waiting.
			return content.equals(read(f));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void unshelveCommandRecreatesTheDeletedProjectFolderAndFile() throws Exception {
		IProject p = project("unshelve-missing");
		IShelvedChangeSet set = shelved("unshelve-missing-set", file(p, "src/deep/a.txt", "kept a"));
		// The project is deleted after shelving, so unshelving has to recreate the project,
		// src/deep and the file.
		p.delete(true, true, null);
		runCommand(CMD + "unshelve", new StructuredSelection(set));
		IFile a = ResourcesPlugin.getWorkspace().getRoot().getProject("unshelve-missing").getFile("src/deep/a.txt");
		StandIn.waitFor("the file back", 10000, () -> a.exists());
		assertEquals("kept a", read(a));
		// Unshelving the only member empties the set, and the emptied set is then expected to be
		// removed.
		StandIn.waitFor("the emptied set removed", 10000, () -> named("unshelve-missing-set") == null);
	}

	@Test
	public void unshelveAsksWhenTheWorkspaceFileDiffersAndOverridesOnRequest() throws Exception {
		IProject p = project("unshelve-conflict");
		IFile a = file(p, "a.txt", "shelved a");
		IFile b = file(p, "b.txt", "shelved b");
		IShelvedChangeSet set = shelved("unshelve-conflict-set", a, b);
		edit(a, "edited a");
		runCommand(CMD + "unshelve", new StructuredSelection(member(set, "a.txt")));
		// Cancel must leave both the edited content and the set's two members untouched. The fixed
		// 500 ms pause gives any late work time to happen before the check.
		press("Unshelve", "Cancel", null);
		Thread.sleep(500);
		assertEquals("edited a", read(a));
		assertEquals(2, set.members().size());

		runCommand(CMD + "unshelve", new StructuredSelection(member(set, "a.txt")));
		// Override writes the shelved content back and takes a.txt out of the set, leaving b.txt.
		press("Unshelve", "Override", null);
		StandIn.waitFor("the shelved content back", 10000, () -> contentIs(a, "shelved a"));
		StandIn.waitFor("only b left in the set", 10000, () -> set.members().size() == 1);
		assertEquals("b.txt", set.members().iterator().next().getName());
	}

	@Test
	public void deleteCommandRemovesTheFilesThenTheEmptiedSet() throws Exception {
		IProject p = project("shelve-delete");
		IFile a = file(p, "a.txt", "a");
		IShelvedChangeSet set = shelved("delete-set", a, file(p, "b.txt", "b"));
		// Deleting a member drops it from the set but leaves the workspace file as it was.
		runCommand(CMD + "delete", new StructuredSelection(member(set, "a.txt")));
		press("Confirm delete", "Yes", null);
		StandIn.waitFor("a deleted", 10000, () -> set.members().size() == 1);
		assertEquals("a", read(a));
		// Deleting the whole set, once confirmed, makes it vanish from ShelveManager.
		runCommand(CMD + "delete", new StructuredSelection(set));
		press("Confirm delete", "Yes", null);
		StandIn.waitFor("the set deleted", 10000, () -> named("delete-set") == null);
	}

	@Test
	public void compareCommandOpensTheShelvedFileAgainstTheWorkspace() throws Exception {
		IProject p = project("shelve-compare");
		IFile a = file(p, "a.txt", "a");
		IShelvedChangeSet set = shelved("compare-set", a);
		edit(a, "a changed");
		runCommand(CMD + "compareWithWorkspace", new StructuredSelection(member(set, "a.txt")));
		StandIn.waitFor("a compare editor", 10000, () -> {
			try {
				IEditorPart editor = StandIn.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor());
				// The compare editor's title is the set name and file name, as in "compare-set:
				// a.txt".
				return editor != null && "compare-set: a.txt".equals(editor.getTitle());
			} catch (Exception e) {
				return false;
			}
		});
		// Closes every editor without saving, so no compare editor stays open for later tests.
		StandIn.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
	}

	@Test
	public void markAsMergedCommandClearsTheConflict() throws Exception {
		IProject p = project("shelve-merged");
		IFile a = file(p, "a.txt", "a");
		IShelvedChangeSet set = shelved("merged-set", a);
		edit(a, "a changed");
		// Editing the file after shelving is expected to put the member into merge conflict.
		assertTrue(member(set, "a.txt").hasMergeConflict());
		runCommand(CMD + "markAsMerged", new StructuredSelection(member(set, "a.txt")));
		StandIn.waitFor("merged", 10000, () -> !member(set, "a.txt").hasMergeConflict());
		// Once its only member is merged, the set as a whole reports no conflict.
		assertFalse(set.hasMergeConflict());
	}

	@Test
	public void reassignCommandMovesTheFilesToTheChosenSet() throws Exception {
		IProject p = project("shelve-reassign");
		IShelvedChangeSet from = shelved("reassign-from", file(p, "a.txt", "moved a"), file(p, "b.txt", "b"));
		IShelvedChangeSet to = ShelveManager.getInstance().createChangeSet("reassign-to", "");
		runCommand(CMD + "reassign", new StructuredSelection(member(from, "a.txt")));
		press("TeamCity Shelve", "OK", shell -> {
			Combo combo = (Combo) find(shell, c -> c instanceof Combo);
			// Chooses "reassign-to" in the dialog's first Combo. indexOf gives -1 when the set is
			// not listed.
			combo.select(Arrays.asList(combo.getItems()).indexOf("reassign-to"));
			return true;
		});
		// a.txt leaves "reassign-from", leaving it one member, and becomes the only member of
		// "reassign-to".
		StandIn.waitFor("a moved", 10000, () -> to.members().size() == 1 && from.members().size() == 1);
		assertNull(member(from, "a.txt"));
		IShelvedResource moved = member(to, "a.txt");
		try (java.io.InputStream in = ((IShelvedFile) moved).getContents()) {
			assertEquals("moved a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
