/*
 * Exercises ShelveManager through its singleton. Sets are shelved from workspace files built with
 * ShelfViewTest's helpers, and ShelveManager.getInstance().dispose() is followed by getInstance,
 * which gives a manager read back from the storage. The tests check what survives that reload,
 * that members loaded from two threads are not lost, when a shelved file counts as a merge
 * conflict, that set names are unique, and that remove() leaves the default set in place.
 */
package jetbrains.teamcity.core.shelve;

import static jetbrains.teamcity.vcs.ui.ShelfViewTest.file;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.findTree;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.item;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.member;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.project;
import static jetbrains.teamcity.vcs.ui.ShelfViewTest.showView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The shelf's storage under the plug-in's state location and the rules the shelve commands rest on. */
@RunWith(IdeTestRunner.class)
public class ShelveManagerTest {

	/**
	 * Scans the manager's sets in order and returns the first with this name, or null when none
	 * has it.
	 */
	private static IShelvedChangeSet named(ShelveManager manager, String name) {
		for (IShelvedChangeSet s : manager.getChangeSets()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	private static String content(IShelvedResource r) throws Exception {
		// Members read this way must be files, since the cast fails for any other shelved
		// resource; try-with-resources closes the stream.
		try (java.io.InputStream in = ((IShelvedFile) r).getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A restart as the shelf sees it: the view closed, the manager dropped, both made anew from the storage. */
	@Test
	public void theShelfSurvivesARestart() throws Exception {
		IProject p = project("shelve-restart");
		IFile a = file(p, "src/a.txt", "restart a");
		IShelvedChangeSet set = ShelveManager.getInstance().createChangeSet("restart-set", "kept words");
		set.shelve(new HashSet<>(Arrays.asList(a, file(p, "b.txt", "restart b"))), new NullProgressMonitor());
		// Shelving writes into the .shelved directory under the plug-in's state location.
		assertTrue(new File(Activator.getDefault().getStateLocation().toFile(), ".shelved").isDirectory());

		StandIn.ui(() -> {
			IViewPart view = showView();
			// Closes the view so that the following workspace change happens with no shelf view
			// open.
			view.getSite().getPage().hideView(view);
			return null;
		});
		List<IStatus> errors = new ArrayList<>();
		// Collects the error statuses logged while the file changes, to catch the closed view
		// still reacting to the resource events.
		ILogListener log = (status, plugin) -> {
			if (status.matches(IStatus.ERROR)) {
				errors.add(status);
			}
		};
		Platform.addLogListener(log);
		a.setContents(new ByteArrayInputStream("merged a".getBytes(StandardCharsets.UTF_8)), true, false, null);
		// Moving the timestamp a minute ahead makes the workspace file newer than its shelved
		// copy.
		a.setLocalTimeStamp(System.currentTimeMillis() + 60000);
		Platform.removeLogListener(log);
		assertEquals("the closed view is not told of the change", "[]", errors.toString());
		((IShelvedFile) member(set, "a.txt")).markAsMerged();
		ShelveManager.getInstance().dispose();

		// getInstance after dispose gives a manager read back from the storage.
		IShelvedChangeSet loaded = named(ShelveManager.getInstance(), "restart-set");
		assertNotNull(loaded);
		assertEquals("kept words", loaded.getDescription());
		assertEquals(2, loaded.members().size());
		// The shelved content is the one from shelving time, not the later "merged a".
		assertEquals("restart a", content(member(loaded, "a.txt")));
		// The origin keeps the full workspace path, including the src folder.
		assertEquals(p.getFullPath().append("src/a.txt"), member(loaded, "a.txt").getOrigin());
		assertFalse("the merge is kept", member(loaded, "a.txt").hasMergeConflict());
		// Reopening the view must list the reloaded set.
		Tree tree = StandIn.ui(() -> findTree(showView()));
		assertNotNull(item(tree, "restart-set"));
	}

	/** Two threads reading a set's members for the first time (the view and a shelve job) both get them. */
	@Test
	public void membersLoadedByAnotherThreadMeanwhileAreNotLost() throws Exception {
		IProject p = project("shelve-threads");
		IShelvedChangeSet set = ShelveManager.getInstance().createChangeSet("threads-set", null);
		set.shelve(new HashSet<>(Arrays.asList(file(p, "a.txt", "a"), file(p, "b.txt", "b"))), new NullProgressMonitor());
		StandIn.ui(() -> {
			IViewPart view = showView();
			view.getSite().getPage().hideView(view);
			return null;
		});
		// Dropping the manager means the reloaded set has not yet loaded its members.
		ShelveManager.getInstance().dispose();
		IShelvedChangeSet loaded = named(ShelveManager.getInstance(), "threads-set");
		java.util.concurrent.FutureTask<Integer> other = new java.util.concurrent.FutureTask<>(() -> loaded.members().size());
		Thread thread = new Thread(other);
		synchronized (loaded) { // the lock the loading takes: the other thread waits on it, then finds the set loaded
			thread.start();
			// BLOCKED shows the other thread is inside members(), waiting for the lock held here.
			StandIn.waitFor("the other thread loading", 5000, () -> thread.getState() == Thread.State.BLOCKED);
			// This thread loads the members while the other waits; once the lock is released, the
			// other thread must count the same two.
			assertEquals(2, loaded.members().size());
		}
		// get() waits for the other thread to finish and returns its count.
		assertEquals(Integer.valueOf(2), other.get());
	}

	@Test
	public void aConflictIsADifferentContentChangedAfterShelving() throws Exception {
		IProject p = project("shelve-rules");
		IFile a = file(p, "a.txt", "same");
		IShelvedChangeSet set = ShelveManager.getInstance().createChangeSet("rules-set", null);
		set.shelve(Collections.singleton(a), new NullProgressMonitor());
		IShelvedResource shelved = member(set, "a.txt");
		assertFalse(shelved.hasMergeConflict());
		// Only the timestamp changes; the content is still "same".
		a.setLocalTimeStamp(System.currentTimeMillis() + 60000);
		assertFalse("newer but the same content", shelved.hasMergeConflict());
		a.setContents(new ByteArrayInputStream("other".getBytes(StandardCharsets.UTF_8)), true, false, null);
		// Two minutes ahead keeps the timestamp past the one set before, because setContents may
		// have reset it to the current time.
		a.setLocalTimeStamp(System.currentTimeMillis() + 120000);
		assertTrue(shelved.hasMergeConflict());
		a.delete(true, null);
		// A deleted workspace file counts as no conflict.
		assertFalse("no workspace file, nothing to conflict with", shelved.hasMergeConflict());
	}

	@Test
	public void setNamesAreUniqueAndTheDefaultSetStays() throws Exception {
		ShelveManager manager = ShelveManager.getInstance();
		manager.createChangeSet("unique-set", null);
		try {
			// A duplicate name throws a CoreException whose message names the set.
			manager.createChangeSet("unique-set", "again");
			fail("a second set of the same name");
		} catch (CoreException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("unique-set"));
		}
		IShelvedChangeSet def = manager.getDefaultChangeSet();
		assertTrue(def.isDefault());
		// remove() on the default set leaves it in the manager's list.
		def.remove();
		assertTrue(manager.getChangeSets().contains(def));
	}
}
