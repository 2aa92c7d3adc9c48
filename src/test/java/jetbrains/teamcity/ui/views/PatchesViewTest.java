/*
 * Drives the patches view end to end against the server from StandIn.server(). Setup logs in and
 * empties this server's patch factory. It closes all editors, drops other projects that hold
 * src/demo/Calculator.java, and opens the view. It then asks NavigatorTest.ask for change 2 and
 * waits until the tree shows one patch and its cache answers for Calculator.java. Each test then
 * reads the parsed patch through the shared factory, or drives the view's popup menu and toolbar
 * as a user would, and checks editors, workspace files or the cache folder. Teardown removes the
 * patches, closes editors, deletes the "patched" project and logs out, so every test starts from
 * that one patch.
 */
package jetbrains.teamcity.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.NavigatorTest;
import jetbrains.teamcity.ui.views.PatchesView.PatchParser;
import jetbrains.teamcity.ui.views.PatchesView.PatchParser.PatchEntry;
import jetbrains.teamcity.ui.views.PatchesView.PatchParserFactory;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A patch the browser pushes (change 2 of the stand-in: Calculator.java changed, CalculatorTest.java added) is
 * downloaded, parsed, cached and shown in the patches view; its popup menu's actions and the toolbar's Remove work on it.
 */
@RunWith(IdeTestRunner.class)
public class PatchesViewTest {
	/**
	 * Expected text of src/demo/Calculator.java after change 2. It is compared whole with the
	 * entry's decoded content after and with the workspace file once applied, so any differing
	 * byte, the final newline included, fails those checks.
	 */
	private static final String AFTER = "package demo;\n\npublic class Calculator {\n\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n\n\tpublic int subtract(int a, int b) {\n\t\treturn b - a;\n\t}\n\n\tpublic int divide(int a, int b) {\n\t\treturn a / b + 1;\n\t}\n}\n";
	/**
	 * Set in receivePatch; viewer(), items() and the menu helpers all read this view.
	 */
	private PatchesView myView;
	/**
	 * Factory for the server's URL. Setup and teardown both empty it, so patches left by earlier
	 * tests never count in items() or getPatches()[0].
	 */
	private PatchParserFactory myFactory;

	@Before
	public void receivePatch() throws Exception {
		// A failed login stops the test here, not later in a timeout.
		assertTrue(StandIn.login("admin", "admin").isOK());
		myFactory = PatchParserFactory.getFactory(new URL(StandIn.server().getUrl()));
		myFactory.remove(myFactory.getPatches());
		// Closing editors without saving keeps compareEditors() counting only the compare editors
		// this test opens.
		StandIn.ui(() -> page().closeAllEditors(false));
		for (org.eclipse.core.resources.IProject other : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!"patched".equals(other.getName()) && other.getFile("src/demo/Calculator.java").exists()) {
				other.delete(true, null); // one workspace match per patch file
			}
		}
		// The view is opened before the patch is requested; items() and viewer() read this view.
		myView = StandIn.ui(() -> (PatchesView) page().showView(PatchesView.ID));
		// The query names change 2 as not personal, and the reply text must be exactly "true".
		assertEquals("true", NavigatorTest.ask("modId=2&personal=false"));
		// The wait runs in two steps: the tree may list the patch before its files are cached.
		// getEntry throwing while the cache is incomplete counts as not ready.
		StandIn.waitFor("the patch in the view", 30000, () -> items().length == 1);
		StandIn.waitFor("the patch's cache", 30000, () -> {
			try {
				return myFactory.getPatches()[0].getEntry("src/demo/Calculator.java") != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@After
	public void cleanUp() throws Exception {
		myFactory.remove(myFactory.getPatches());
		StandIn.ui(() -> page().closeAllEditors(false));
		ResourcesPlugin.getWorkspace().getRoot().getProject("patched").delete(true, null);
		Activator.getDefault().getSnapshot().logout();
	}

	@Test
	public void aReceivedPatchIsParsedCachedAndShownWithItsFiles() throws Exception {
		// The only patch receivePatch leaves is change 2, so index 0 is that one.
		PatchParser patch = myFactory.getPatches()[0];
		assertEquals(2, patch.getChangeId());
		assertEquals("jdoe", patch.getUser());
		assertEquals("Divide and subtract", patch.getComments());
		// The URL must carry modId=2 and the patch must not be personal, matching the
		// personal=false request; a failure prints the URL.
		assertTrue(patch.getUrl().toString(), patch.getUrl().toString().contains("modId=2") && !patch.isPersonal());
		// Labels of the patch node's children are sorted so the check does not depend on tree
		// order. Each label reads as a file name, two spaces, then 12.
		String[] names = StandIn.ui(() -> Arrays.stream(viewer().getTree().getItems()[0].getItems()).map(i -> i.getText()).sorted().toArray(String[]::new));
		assertEquals("[Calculator.java  12, CalculatorTest.java  12]", Arrays.toString(names));
		PatchEntry calc = entry("src/demo/Calculator.java");
		assertEquals("11", calc.getRevisionBefore());
		// getContentAfter is called with null, and its bytes are decoded as UTF-8 before the
		// comparison.
		assertEquals(AFTER, new String(calc.getContentAfter(null), StandardCharsets.UTF_8));
		// The kind is compared by enum name; the test file is one the change adds.
		assertEquals("ADDED", entry("test/demo/CalculatorTest.java").getKind().name());
	}

	@Test
	public void viewDiffAndCompareWithWorkspaceOpenCompareEditors() throws Exception {
		// A workspace Calculator.java with NavigatorTest.CALCULATOR text gives Compare with
		// Workspace a local file to open.
		NavigatorTest.file("patched", "src/demo/Calculator.java", NavigatorTest.CALCULATOR);
		// Counts are cumulative: View Diff must bring the compare editors to 1, then Compare with
		// Workspace to 2.
		runMenuUntil("View Diff", 1);
		runMenuUntil("Compare with Workspace", 2);
	}

	@Test
	public void applyWithoutShelvingWritesTheNewContent() throws Exception {
		IFile f = NavigatorTest.file("patched", "src/demo/Calculator.java", NavigatorTest.CALCULATOR);
		applyWithoutShelving(entry("src/demo/Calculator.java"));
		// Applying runs without blocking the test, so the file is polled. A read that throws
		// counts as not yet written.
		StandIn.waitFor("the new content", 20000, () -> {
			try {
				return AFTER.equals(new String(f.getContents().readAllBytes(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void applyOfARemovedFileDeletesIt() throws Exception {
		IFile f = NavigatorTest.file("patched", "src/demo/Old.java", "class Old {\n}\n");
		// A personal change whose diff deletes both lines of Old.java, with /dev/null as the
		// target; its id is kept to find the patch.
		long id = StandIn.server().getState().addPersonalChange(1, "Drop Old", null, null,
				"--- src/demo/Old.java\n+++ /dev/null\n@@ -1,2 +0,0 @@\n-class Old {\n-}\n".getBytes(StandardCharsets.UTF_8)).id;
		// Asked for as personal, so the view ends with two patches: change 2 and this one.
		assertEquals("true", NavigatorTest.ask("modId=" + id + "&personal=true"));
		// A one-element array lets the wait's lambda store the entry it finds.
		PatchEntry[] old = new PatchEntry[1];
		StandIn.waitFor("the removed file's entry", 30000, () -> {
			try {
				for (PatchParser p : myFactory.getPatches()) {
					// Only the patch with the new id sets the entry; other patches leave old[0] as
					// it was. The wait also needs both patches in the tree.
					old[0] = p.getChangeId() == id ? p.getEntry("src/demo/Old.java") : old[0];
				}
				return old[0] != null && items().length == 2;
			} catch (Exception e) {
				return false;
			}
		});
		// A diff to /dev/null must parse as REMOVED before it is applied.
		assertEquals("REMOVED", old[0].getKind().name());
		applyWithoutShelving(old[0]);
		StandIn.waitFor("the file deleted", 20000, () -> !f.exists());
	}

	@Test
	public void aMissingCachedContentIsAnErrorNotTheFileContent() throws Exception {
		// Deletes each .after file in folder 2 under the localhost cache root, which is change 2's
		// cache; every delete must succeed.
		for (java.io.File cached : new java.io.File(PatchParserFactory.getRoot("localhost"), "2").listFiles((d, n) -> n.endsWith(".after"))) {
			assertTrue(cached.delete());
		}
		// getContents must now throw a CoreException naming the missing cache. Returning any
		// content instead reaches the AssertionError, which the catch does not take.
		try {
			entry("src/demo/Calculator.java").getContents();
			throw new AssertionError("content given without its cache");
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Could not find cached content"));
		}
	}

	@Test
	public void removeForgetsThePatchAndItsCache() throws Exception {
		// The patch is selected first, then Remove is looked up by its contribution id in the
		// view's toolbar.
		IAction remove = StandIn.ui(() -> {
			viewer().setSelection(new StructuredSelection(myFactory.getPatches()[0]), true);
			return ((ActionContributionItem) myView.getViewSite().getActionBars().getToolBarManager().find("jetbrains.teamcity.vcs.ui.PatchesView.toolbar.remove")).getAction();
		});
		assertTrue("the toolbar's Remove enabled", remove.isEnabled());
		StandIn.ui(() -> {
			remove.run();
			return null;
		});
		// Remove must clear the tree item, the factory's list, and folder 2 under the localhost
		// cache root.
		StandIn.waitFor("the patch gone from the view", 10000, () -> items().length == 0);
		assertEquals(0, myFactory.getPatches().length);
		assertTrue(!new java.io.File(PatchParserFactory.getRoot("localhost"), "2").exists());
	}

	/** Chooses Apply to Workspace on the entry and answers No to the shelve question. */
	private void applyWithoutShelving(PatchEntry entry) throws Exception {
		// Up to four attempts. Each queues the menu choice with asyncExec, so this thread can keep
		// looking for the question while it is open, then polls every 100 ms for up to 5 s.
		boolean asked = false;
		for (int attempt = 0; !asked && attempt < 4; attempt++) { // the popup's selection may lag
			Display.getDefault().asyncExec(() -> runMenuNow(entry, "Apply to Workspace..."));
			long deadline = System.currentTimeMillis() + 5000;
			// asked is set inside the loop condition, so it is true only when No was actually
			// pressed.
			while (!(asked = pressInDialog(IDialogConstants.NO_LABEL)) && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
		}
		assertTrue("the shelve question", asked);
	}

	/**
	 * Looks the path up in the first patch. getEntry's IOException is rethrown unchecked so
	 * lambdas and wait conditions can call this.
	 */
	private PatchEntry entry(String path) {
		try {
			return myFactory.getPatches()[0].getEntry(path);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/**
	 * The cast relies on the view's site having its TreeViewer as the selection provider.
	 */
	private TreeViewer viewer() {
		return (TreeViewer) myView.getSite().getSelectionProvider();
	}

	/**
	 * Reads the top-level tree items through StandIn.ui. Checked exceptions become unchecked so
	 * this fits in waitFor conditions.
	 */
	private Object[] items() {
		try {
			return StandIn.ui(() -> viewer().getTree().getItems());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts open editors whose input is a CompareEditorInput. Any exception gives -1, which is
	 * below every target, so runMenuUntil keeps trying and its final assertEquals fails on it.
	 */
	private int compareEditors() {
		try {
			return StandIn.ui(() -> {
				int n = 0;
				for (IEditorReference r : page().getEditorReferences()) {
					n += r.getEditorInput() instanceof CompareEditorInput ? 1 : 0;
				}
				return n;
			});
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * runMenuUntil catches the AssertionError that runMenuNow throws when the item is missing.
	 */
	private void runMenu(Object element, String label) throws Exception {
		StandIn.ui(() -> {
			runMenuNow(element, label);
			return null;
		});
	}

	/** Chooses the menu item on Calculator.java until that many compare editors are open (the popup's selection may lag). */
	private void runMenuUntil(String label, int editors) throws Exception {
		// At most four menu runs. For example, with editors 2 after View Diff opened one, the
		// first run opens the second, the poll sees 2, and the loop ends before attempt reaches 4.
		for (int attempt = 0; compareEditors() < editors; attempt++) {
			if (attempt == 4) {
				throw new AssertionError("no compare editor after " + label);
			}
			try {
				runMenu(entry("src/demo/Calculator.java"), label);
			} catch (AssertionError e) { // the menu was filled before the selection reached it
				// continue still advances attempt, so a menu that never shows the item ends at the
				// fourth try.
				Thread.sleep(500);
				continue;
			}
			// Polls every 100 ms for up to 5 s before choosing the item again.
			long deadline = System.currentTimeMillis() + 5000;
			while (compareEditors() < editors && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
		}
		// Exactly that many, so an extra compare editor fails too.
		assertEquals(editors, compareEditors());
	}

	/** Selects the element in the view and chooses the item of its popup menu, as the user does (UI thread). */
	private void runMenuNow(Object element, String label) {
		// Makes the view the active part before its selection is set and its menu is filled.
		page().activate(myView);
		viewer().setSelection(new StructuredSelection(element), true);
		Menu menu = viewer().getControl().getMenu();
		// Sending SWT.Show runs the menu's show listeners, which fill the items as opening the
		// menu does.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			// Mnemonic ampersands are stripped, so "&View Diff" matches "View Diff".
			if (label.equals(item.getText().replace("&", ""))) {
				menu.notifyListeners(SWT.Hide, new Event());
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// The message lists the item texts found, so a failure shows what the menu held at that
		// moment.
		throw new AssertionError("no " + label + " in " + Arrays.toString(Arrays.stream(menu.getItems()).map(MenuItem::getText).toArray()));
	}

	/**
	 * Presses the labelled button in visible shells whose data is a JFace Dialog. The one-element
	 * array carries the result out of syncExec, |= keeps it true once any shell was pressed, and
	 * && skips press for shells that fail the first checks.
	 */
	private static boolean pressInDialog(String label) {
		boolean[] pressed = new boolean[1];
		Display.getDefault().syncExec(() -> {
			for (Shell s : Display.getDefault().getShells()) {
				pressed[0] |= s.isVisible() && s.getData() instanceof org.eclipse.jface.dialogs.Dialog && NavigatorTest.press(s, label);
			}
		});
		return pressed[0];
	}
}
