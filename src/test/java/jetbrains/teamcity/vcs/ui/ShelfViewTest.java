/*
 * Tests the shelf view: a drop on a change set, the resulting tree, and the context-menu labels
 * for a set and for a shelved file. The public static helpers create projects and files, show the
 * view, reach its tree through reflection, and drive dialogs and commands on the display thread.
 * Other shelve tests use these helpers too. Each test builds its own project and change set by
 * name.
 */
package jetbrains.teamcity.vcs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.shelve.IShelvedChangeSet;
import jetbrains.teamcity.core.shelve.IShelvedResource;
import jetbrains.teamcity.core.shelve.ShelveManager;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ResourceTransfer;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The shelf view: change sets with their projects and files; resources dropped on a change set are shelved into it. */
@RunWith(IdeTestRunner.class)
public class ShelfViewTest {
	/**
	 * The id under which the workbench opens the shelf view.
	 */
	public static final String VIEW_ID = "jetbrains.teamcity.vcs.ui.ShelfView";

	@Test
	public void droppedFilesAreShelvedIntoTheSetAndShownUnderItsProject() throws Exception {
		IProject p = project("shelf-drop");
		IFile a = file(p, "src/a.txt", "drop a");
		IFile b = file(p, "b.txt", "drop b");
		IShelvedChangeSet set = ShelveManager.getInstance().createChangeSet("drop-set", "");
		// Allows files that have no recorded change to be shelved. The finally block sets the
		// preference back to true.
		changedOnly(false);
		try {
			Tree tree = StandIn.ui(() -> findTree(showView()));
			StandIn.waitFor("the set in the view", 5000, () -> item(tree, "drop-set") != null);
			StandIn.ui(() -> {
				// The tree's drop target is taken from its widget data. Each of its listeners gets
				// dragEnter before drop, as in a real drag.
				DropTarget target = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
				DropTargetEvent event = dropEvent(target, new IResource[] { a, b }, item(tree, "drop-set"));
				for (DropTargetListener l : target.getDropListeners()) {
					l.dragEnter(event);
					l.drop(event);
				}
				return null;
			});
			// Confirms the shelve dialog that the drop opens.
			press("TeamCity Shelve", "OK", null);
			StandIn.waitFor("two files shelved", 10000, () -> set.members().size() == 2);
			String shown = StandIn.ui(() -> {
				// The set's first child is the project item, and the files sit under it.
				TreeItem projectItem = expanded(tree, item(tree, "drop-set"));
				List<String> files = new ArrayList<>();
				for (TreeItem f : projectItem.getItems()) {
					// Keeps only the first word of each label and sorts the names, so the
					// comparison ignores extra text and order.
					files.add(f.getText().split(" ")[0]);
				}
				java.util.Collections.sort(files);
				return projectItem.getText() + " " + files;
			});
			assertEquals("shelf-drop [a.txt, b.txt]", shown);
		} finally {
			changedOnly(true);
		}
	}

	@Test
	public void theContextMenuOffersTheShelveCommandsForTheSelection() throws Exception {
		IProject p = project("shelf-menu");
		IShelvedChangeSet set = ShelveManager.getInstance().createChangeSet("menu-set", "");
		set.shelve(java.util.Collections.singleton(file(p, "a.txt", "a")), new org.eclipse.core.runtime.NullProgressMonitor());
		IViewPart view = StandIn.ui(() -> showView());
		Tree tree = StandIn.ui(() -> findTree(view));
		StandIn.waitFor("the set in the view", 5000, () -> item(tree, "menu-set") != null);
		// A selected set offers two commands; a shelved file offers five.
		assertEquals("[Unshelve, Delete]", menu(view, tree, new org.eclipse.jface.viewers.StructuredSelection(set)));
		Object shownFile = StandIn.ui(() -> expanded(tree, item(tree, "menu-set")).getItem(0).getData());
		assertEquals("[Unshelve, Compare with Workspace, Mark as Merged, Move to Change Set..., Delete]",
				menu(view, tree, new org.eclipse.jface.viewers.StructuredSelection(shownFile)));
	}

	/**
	 * Sets the selection through the view's site, fills the menu with SWT.Show, skips items
	 * without text, strips `&`, and sends SWT.Hide again.
	 */
	private static String menu(IViewPart view, Tree tree, ISelection selection) throws Exception {
		return StandIn.ui(() -> {
			view.getSite().getSelectionProvider().setSelection(selection);
			org.eclipse.swt.widgets.Menu menu = tree.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			List<String> labels = new ArrayList<>();
			for (org.eclipse.swt.widgets.MenuItem i : menu.getItems()) {
				if (!i.getText().isEmpty()) {
					labels.add(i.getText().replace("&", ""));
				}
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return labels.toString();
		});
	}

	// ---- helpers shared by the shelve tests

	public static IViewPart showView() throws Exception {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(VIEW_ID);
	}

	public static void changedOnly(boolean value) {
		Activator.getDefault().getPreferenceStore().setValue("jetbrains.teamcity.shelve.changed.only", value);
	}

	public static boolean changedOnlyDefault() {
		return Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.shelve.changed.only");
	}

	/**
	 * Deletes any earlier project of this name with its content, so every test starts from an
	 * empty project.
	 */
	public static IProject project(String name) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (p.exists()) {
			p.delete(true, true, null);
		}
		p.create(null);
		p.open(null);
		return p;
	}

	public static IFile file(IProject p, String path, String content) throws Exception {
		IFile f = p.getFile(path);
		// Creates every missing parent folder. For "src/a.txt" there are two segments, so the loop
		// runs once and creates "src".
		for (int i = 1; i < f.getProjectRelativePath().segmentCount(); i++) {
			IFolder folder = p.getFolder(f.getProjectRelativePath().uptoSegment(i));
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		}
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		// Overwrites an existing file; otherwise creates it.
		if (f.exists()) {
			f.setContents(in, true, false, null);
		} else {
			f.create(in, true, null);
		}
		return f;
	}

	public static String read(IFile f) throws Exception {
		try (java.io.InputStream in = f.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the first shelved member with this name, or null if there is none.
	 */
	public static IShelvedResource member(IShelvedChangeSet set, String name) {
		for (IShelvedResource r : set.members()) {
			if (r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}

	/** Runs the command as its popup menu does: the handler plugin.xml binds, given the menu selection; does not wait. */
	public static void runCommand(String commandId, ISelection menuSelection) {
		// Runs later on the display thread, so a dialog the handler opens does not block the
		// caller, who answers it with press.
		Display.getDefault().asyncExec(() -> {
			try {
				IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
				ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
				IEvaluationContext context = handlers.createContextSnapshot(true);
				// The handler sees the given selection as the active menu selection.
				context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, menuSelection);
				handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(commandId), null), null, context);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits for the dialog with this title, lets the code fill it, then presses the button. */
	public static void press(String title, String button, Predicate<Shell> fill) throws Exception {
		// One-element array, so the polling lambda can hand the dialog's shell back.
		Shell[] found = new Shell[1];
		StandIn.waitFor("dialog " + title, 15000, () -> {
			try {
				found[0] = StandIn.ui(() -> StandIn.shell(title));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return found[0] != null;
		});
		// The pause also lets the dialog's preselection run before it is filled and pressed.
		Thread.sleep(300); // let the dialog's own asyncExec (preselection) run
		Button pressed = StandIn.ui(() -> {
			// A fill predicate that returns false leaves nothing pressed, so the assertion below
			// fails.
			if (fill != null && !fill.test(found[0])) {
				return null;
			}
			// Finds the button by its label with the `&` markers removed.
			Button b = (Button) StandIn.find(found[0], c -> c instanceof Button && button.equals(((Button) c).getText().replace("&", "")));
			if (b != null) {
				b.notifyListeners(SWT.Selection, new Event());
			}
			return b;
		});
		assertNotNull("pressed " + button + " in " + title, pressed);
	}

	public static Tree findTree(IViewPart view) {
		try {
			// The tree is reached through the view's private myControl field.
			java.lang.reflect.Field f = ShelfView.class.getDeclaredField("myControl");
			f.setAccessible(true);
			return (Tree) ((ShelveTreeViewControl) f.get(view)).getControl();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only top-level items are searched, and the first one whose label starts with the prefix is
	 * returned.
	 */
	public static TreeItem item(Tree tree, String prefix) {
		try {
			return StandIn.ui(() -> {
				for (TreeItem i : tree.getItems()) {
					if (i.getText().startsWith(prefix)) {
						return i;
					}
				}
				return null;
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Expands the item as a click on it does and returns its first child, expanded too. */
	private static TreeItem expanded(Tree tree, TreeItem item) {
		Event e = new Event();
		e.item = item;
		// The Expand event is sent before the item is expanded, so the tree's listeners create the
		// children before getItem(0) reads them. The first child is expanded the same way.
		tree.notifyListeners(SWT.Expand, e);
		item.setExpanded(true);
		TreeItem child = item.getItem(0);
		e = new Event();
		e.item = child;
		tree.notifyListeners(SWT.Expand, e);
		child.setExpanded(true);
		return child;
	}

	private static DropTargetEvent dropEvent(DropTarget target, IResource[] data, TreeItem item) throws Exception {
		// DNDEvent is not public, so it is loaded and built through reflection in order to
		// construct a DropTargetEvent.
		Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DropTarget.class.getClassLoader());
		Constructor<?> k = dndEvent.getDeclaredConstructor();
		k.setAccessible(true);
		Event e = (Event) k.newInstance();
		e.widget = target;
		e.display = target.getDisplay();
		DropTargetEvent event = (DropTargetEvent) DropTargetEvent.class.getConstructor(dndEvent).newInstance(e);
		// Offers the resources as a copy in the first ResourceTransfer type, aimed at the given
		// item.
		event.dataTypes = ResourceTransfer.getInstance().getSupportedTypes();
		event.currentDataType = event.dataTypes[0];
		event.operations = DND.DROP_COPY;
		event.detail = DND.DROP_COPY;
		event.item = item;
		event.data = data;
		return event;
	}
}
