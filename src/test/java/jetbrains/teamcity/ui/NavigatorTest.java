/*
 * Checks that HTTP requests to the activation server's /activate endpoint reach the plug-in's
 * Navigator. Before the class runs, the server is restarted on a free loopback port with a new
 * Navigator. Tests then create workspace files, send queries through ask and poll the UI with
 * StandIn.waitFor until an editor, a choice dialog or the test view appears. After each test,
 * cleanUp logs out, closes editors unsaved and deletes both projects, so file can create the same
 * paths again.
 */
package jetbrains.teamcity.ui;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import jetbrains.buildServer.activation.HttpActivationServer;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.testing.IdeTestRunner;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.ui.views.TestView;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The browser's requests to the activation server reach the plug-in's Navigator: open a file, show a build's tests. */
@RunWith(IdeTestRunner.class)
public class NavigatorTest {
	/**
	 * Stays 0 until restartActivationServer has run; ask uses that to start the server if needed.
	 */
	private static int ourPort;
	public static final String CALCULATOR = "package demo;\n\npublic class Calculator {\n\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n}\n";

	/** Another IDE may hold the default port: listen on a free one, with a new Navigator, as EclipseIDE starts it. */
	@BeforeClass
	public static void restartActivationServer() throws Exception {
		// The running server is shut down first, so the new port and Navigator take effect.
		HttpActivationServer.getInstance().shutdown();
		// Binding port 0 makes the system pick a free port; the socket closes at once so the
		// server can take it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ourPort = s.getLocalPort();
		}
		System.setProperty(HttpActivationServer.PORT_PROPERTY, String.valueOf(ourPort));
		HttpActivationServer.getInstance().start(new Navigator());
	}

	@AfterClass
	public static void stopActivationServer() {
		HttpActivationServer.getInstance().shutdown();
	}

	@After
	public void cleanUp() throws Exception {
		// Each test logs in on its own when it needs to; logging out keeps that state from
		// reaching the next test.
		Activator.getDefault().getSnapshot().logout();
		StandIn.ui(() -> page().closeAllEditors(false));
		for (String p : new String[] {"nav", "nav2"}) {
			ResourcesPlugin.getWorkspace().getRoot().getProject(p).delete(true, null);
		}
	}

	/** Sends a request as the TeamCity web page does and returns the answer's body. */
	public static String ask(String query) throws Exception {
		// Restarts the server when setup has not run or it no longer listens on ourPort.
		if (ourPort == 0 || HttpActivationServer.getInstance().getPort() != ourPort) {
			restartActivationServer();
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ourPort + "/activate?" + query).openConnection();
		// The answer may wait for a user choice, as in the several-matches test, hence the long
		// read timeout.
		c.setReadTimeout(90000);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Creates a workspace file (and its project and folders). */
	public static IFile file(String project, String path, String content) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
		// A newly created project is closed, so open runs whether or not it was just created.
		if (!p.exists()) {
			p.create(null);
		}
		p.open(null);
		IFile f = p.getFile(path);
		mkdirs(f.getParent());
		// Creating a file that already exists fails, which is why cleanUp deletes the projects.
		f.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}

	/**
	 * Recurses upward first, so parents exist before children; it stops at the project, which is
	 * not an IFolder.
	 */
	private static void mkdirs(IContainer c) throws Exception {
		if (c instanceof IFolder && !c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static ITextEditor editorOf(IFile file) throws Exception {
		// Null until the editor for this file is open; findEditor must run on the UI thread.
		return StandIn.ui(() -> (ITextEditor) page().findEditor(new org.eclipse.ui.part.FileEditorInput(file)));
	}

	@Test
	public void aFileOpensAtTheLine() throws Exception {
		IFile f = file("nav", "src/demo/Calculator.java", CALCULATOR);
		assertEquals("true", ask("file=src/demo/Calculator.java&line=4"));
		StandIn.waitFor("the editor", 10000, () -> {
			try {
				return editorOf(f) != null;
			} catch (Exception e) {
				return false;
			}
		});
		ITextSelection selection = StandIn.ui(() -> (ITextSelection) editorOf(f).getSelectionProvider().getSelection());
		assertEquals(3, selection.getStartLine());
	}

	@Test
	public void severalMatchesOfferAChoiceAndOpenTheChosenFile() throws Exception {
		file("nav", "src/demo/Calculator.java", CALCULATOR);
		IFile other = file("nav2", "src/demo/Calculator.java", CALCULATOR);
		// Asked on another thread because its answer only comes once a file is picked in the
		// dialog, which this test thread must press.
		CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return ask("file=demo/Calculator.java&line=1");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// One-element array, so that the polling lambda can hand the found dialog out.
		ListDialog[] dialog = new ListDialog[1];
		StandIn.waitFor("the choice", 20000, () -> (dialog[0] = listDialog()) != null);
		StandIn.ui(() -> {
			// Selects the file of project nav2 and presses OK, as a user would.
			dialog[0].getTableViewer().setSelection(new StructuredSelection(other));
			press(dialog[0].getShell(), IDialogConstants.OK_LABEL);
			return null;
		});
		assertEquals("true", answer.get());
		StandIn.waitFor("the chosen file's editor", 10000, () -> {
			try {
				return editorOf(other) != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void aBuildsTestsShowInTheTestView() throws Exception {
		StandIn.login("admin", "admin");
		// Needs the login above; the test view must then show build 102.
		assertEquals("true", ask("buildId=102&testId=1"));
		StandIn.waitFor("the test view on build 102", 10000, () -> {
			try {
				return StandIn.ui(() -> {
					// Null while the view is not open.
					TestView view = (TestView) page().findView("jetbrains.teamcity.ui.TestView");
					return view != null && view.getBuild() != null && view.getBuild().getBuildId() == 102;
				});
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void requestsThatCannotBeDoneAnswerFalseAtOnce() throws Exception {
		// Each request must be refused with "false", and all six together in under 20 s.
		long start = System.currentTimeMillis();
		assertEquals("false", ask("file=no/such/File.java&line=1"));
		assertEquals("false", ask("modId=2&personal=false")); // logged out: nothing to download with
		StandIn.login("admin", "admin");
		// With a session, the rest fail on their parameters: build id 999999, a non-numeric id, an
		// unknown key.
		assertEquals("false", ask("buildId=999999"));
		assertEquals("false", ask("buildId=abc&testId=1"));
		assertEquals("false", ask("unknown=1"));
		long took = System.currentTimeMillis() - start;
		assertEquals("answers within 20 s, took " + took + " ms", true, took < 20000);
	}

	private static ListDialog listDialog() {
		// Shells are only readable on the UI thread; if several list dialogs are open, the last
		// one found wins.
		ListDialog[] found = new ListDialog[1];
		Display.getDefault().syncExec(() -> {
			for (Shell s : Display.getDefault().getShells()) {
				if (s.getData() instanceof ListDialog && !s.isDisposed()) {
					found[0] = (ListDialog) s.getData();
				}
			}
		});
		return found[0];
	}

	/** Presses the button with this label in the shell. */
	public static boolean press(Control control, String label) {
		// Depth-first search below the control; the Selection event fires the button's listeners
		// without any OS input.
		Control button = StandIn.find(control, c -> c instanceof Button && label.equals(((Button) c).getText()));
		if (button != null) {
			button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		}
		return button != null;
	}
}
