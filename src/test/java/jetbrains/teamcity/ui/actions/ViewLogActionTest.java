/*
 * Drives ViewLogAction in the running workbench and checks what reaches the TeamCity console it
 * opens. A typical test logs in through StandIn, takes a build from the summary or the server
 * facade, and runs the action inside StandIn.ui. It then waits for text in the console whose type
 * is "jetbrains.teamcity.ui.Console." plus the build id. The helpers console, shows, closeAll and
 * text find that console, its document text, the close-all toolbar action and the console page's
 * StyledText. The last test builds its own console and needs no login.
 */
package jetbrains.teamcity.ui.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jetbrains.buildServer.Build;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.views.Console;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.part.PageBookView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A build's log and its compilation errors in a TeamCity console, and closing all TeamCity consoles. */
@RunWith(IdeTestRunner.class)
public class ViewLogActionTest {

	@After
	public void logout() {
		// Runs after every test, a failed one included, so a session never carries over into the
		// next test.
		Activator.getDefault().getSnapshot().logout();
	}

	private static Build lastFinished(String buildTypeId) throws Exception {
		// Right after login the summary may not yet hold the configuration, so the lookup is
		// repeated until it does. The second lookup then reads its last finished build, which must
		// not be null.
		StandIn.waitFor("the summary", 30000,
				() -> Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().findConfigurationById(buildTypeId) != null);
		Build build = Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().findConfigurationById(buildTypeId)
				.getLastChangesFinished();
		assertNotNull(build);
		return build;
	}

	private static Console console(Build build) {
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			// The type is built from the build id, so build 103 gives
			// "jetbrains.teamcity.ui.Console.103". The instanceof check skips consoles of other
			// classes that might share the type.
			if (c instanceof Console && c.getType().equals("jetbrains.teamcity.ui.Console." + build.getBuildId())) {
				return (Console) c;
			}
		}
		// Null when no console is open for the build; shows treats that as not showing.
		return null;
	}

	private static boolean shows(Build build, String text) {
		Console console = console(build);
		// Returns false instead of failing while the console is still missing, so it can serve
		// directly as a waitFor condition.
		return console != null && console.getDocument().get().contains(text);
	}

	@Test
	public void logOpensInAConsoleAndCloseAllRemovesIt() throws Exception {
		StandIn.login("jdoe", "secret");
		Build build = lastFinished("Demo_Build");
		StandIn.ui(() -> {
			new ViewLogAction(build, ViewLogAction.Mode.LOG).run();
			return null;
		});
		// The action fills the console later, so the test waits for a line of the log instead of
		// reading the document at once.
		StandIn.waitFor("the log in the console", 30000, () -> shows(build, "BUILD SUCCESSFUL"));
		// the console page's toolbar carries "close all TeamCity consoles"
		StandIn.waitFor("the close-all action", 20000, () -> closeAll() != null);
		StandIn.ui(() -> {
			closeAll().getAction().run();
			return null;
		});
		// After close-all no console type may keep the TeamCity prefix. The null check skips
		// consoles that report no type.
		assertFalse(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.anyMatch(c -> c.getType() != null && c.getType().startsWith("jetbrains.teamcity.ui.Console.")));
	}

	/**
	 * Searches the toolbar of the console view in the first workbench window. It returns null
	 * while the view is closed or the action is not there yet, which is the condition the test
	 * waits on.
	 */
	private static ActionContributionItem closeAll() {
		try {
			return StandIn.ui(() -> {
				IViewPart view = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
				if (view == null) {
					return null;
				}
				for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
					// Items that a page adds to a view's action bars are wrapped in
					// SubContributionItem, so the inner item is unwrapped before the type check.
					if (item instanceof org.eclipse.jface.action.SubContributionItem) {
						item = ((org.eclipse.jface.action.SubContributionItem) item).getInnerItem();
					}
					if (item instanceof ActionContributionItem
							&& ((ActionContributionItem) item).getAction().getClass().getName().endsWith("CloseAllConsolesAction")) {
						return (ActionContributionItem) item;
					}
				}
				return null;
			});
		} catch (Exception e) {
			// Checked exceptions from StandIn.ui are rethrown unchecked, so closeAll works inside
			// a waitFor lambda.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void logWhoseFirstLineNamesTheCheckoutDirectorySetsTheConsoleTarget() throws Exception {
		StandIn.login("jdoe", "secret");
		Build build = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(103);
		// The list is build 103's log in the server state. Inserting at index 0 makes the
		// checkout-directory line the first line the console receives.
		java.util.List<String> log = StandIn.server().getState().builds.get(103L).log;
		log.add(0, "[Demo_Build] Checkout directory: /opt/build/demo");
		try {
			StandIn.ui(() -> {
				new ViewLogAction(build, ViewLogAction.Mode.LOG).run();
				return null;
			});
			StandIn.waitFor("the log", 30000, () -> shows(build, "BUILD SUCCESSFUL"));
		} finally {
			// The inserted line is removed even when the wait fails, so other tests read build
			// 103's log unchanged.
			log.remove(0);
		}
		// The console must have taken a target from that first line. This runs after the wait, so
		// the whole log has been shown by then.
		assertTrue(console(build).hasTarget());
	}

	@Test
	public void errorModeShowsTheCompilationErrors() throws Exception {
		StandIn.login("jdoe", "secret");
		Build build = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(104);
		StandIn.ui(() -> {
			new ViewLogAction.ViewErrorAction(build, ViewLogAction.Mode.ERROR).run();
			return null;
		});
		StandIn.waitFor("the compilation error", 30000, () -> shows(build, "tools/src/Main.java:12: error: cannot find symbol Helper"));
		// Checked only after the error line has arrived, so the console already holds the
		// ERROR-mode output when this text is looked for.
		assertFalse(shows(build, "Resolving dependencies"));
	}

	@Test
	public void minimizedOutputShowsTheLogWhenThereAreNoErrors() throws Exception {
		StandIn.login("jdoe", "secret");
		Build build = Activator.getDefault().getSnapshot().getServerFacade().findBuildInstanceById(101);
		StandIn.ui(() -> {
			new ViewLogAction(build, ViewLogAction.Mode.MINIMIZE_OUTPUT).run();
			return null;
		});
		StandIn.waitFor("the log", 30000, () -> shows(build, "Compiling 1 source file"));
		// With MINIMIZE_OUTPUT, build 101 must show its log text, and the console must not contain
		// the "No compilation errors found" message.
		assertFalse(shows(build, "No compilation errors found"));
	}

	@Test
	public void pointerOverAPathInTheLastLineShowsALink() throws Exception {
		// The console is made directly, with no build, and is given the target "/opt/build/". The
		// path written below lies under that target.
		Console console = new Console("TeamCity links", null, true, "jetbrains.teamcity.ui.Console.links");
		console.setTarget("/opt/build/");
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {console});
		MessageConsoleStream out = console.newMessageStream();
		out.println("Compiling");
		out.println("error in /opt/build/src/Main.java:3: cannot find symbol");
		out.flush();
		// Written lines reach the document later, so the view is shown only once the last line is
		// in.
		StandIn.waitFor("the lines", 10000, () -> console.getDocument().get().contains("symbol"));
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
		// text stays null until the console view shows this console.
		StandIn.waitFor("the console page", 20000, () -> text(console) != null);
		try {
			boolean link = StandIn.ui(() -> {
				StyledText text = text(console);
				// The offset points 3 characters into "/opt/build/src", inside the path. Adding 1
				// to x and half a line height to y puts the pointer within that character.
				Point at = text.getLocationAtOffset(console.getDocument().get().indexOf("/opt/build/src") + 3);
				Event move = new Event();
				move.x = at.x + 1;
				move.y = at.y + text.getLineHeight() / 2;
				// A MouseEnter precedes the MouseMove. The result is true only if the widget's
				// cursor became the system hand cursor.
				text.notifyListeners(SWT.MouseEnter, new Event());
				text.notifyListeners(SWT.MouseMove, move);
				return text.getCursor() == text.getDisplay().getSystemCursor(SWT.CURSOR_HAND);
			});
			assertTrue("no hand cursor over the link", link);
		} finally {
			// The console is removed even when the assertion fails, so it does not stay in the
			// console manager.
			ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] {console});
		}
	}

	/**
	 * Gives the StyledText of the console view's current page. It returns null while the view is
	 * closed or shows another console, and the cast assumes the page control is a StyledText.
	 */
	private static StyledText text(Console console) {
		try {
			return StandIn.ui(() -> {
				IViewPart view = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
				if (view == null || ((org.eclipse.ui.console.IConsoleView) view).getConsole() != console)
					return null;
				return (StyledText) ((PageBookView) view).getCurrentPage().getControl();
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
