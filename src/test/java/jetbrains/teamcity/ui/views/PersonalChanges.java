package jetbrains.teamcity.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.Consumer;

import jetbrains.buildServer.BuildType;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.serverSide.userChanges.PreTestedCommitType;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.jobs.RemoteRunScheduleJob;
import jetbrains.teamcity.testing.StandIn;
import jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;

/**
 * For the tests of personal changes: a Subversion working copy (a local file:// repository) open as a workspace
 * project, remote runs of its file through the plug-in's RemoteRunScheduleJob, and answering the dialogs the
 * actions open.
 */
class PersonalChanges {
	static final String FILE = "Calc.txt";
	private static File ourFolder;
	private static IProject ourProject;

	/** The project of the working copy, made once: the repository holds trunk/Calc.txt ("one\ntwo\n"). */
	static synchronized IProject project() throws Exception {
		if (ourProject == null) {
			ourFolder = Files.createTempDirectory("i8-svn").toFile();
			String repo = "file://" + ourFolder + "/repo/trunk";
			// Needs sh, svnadmin and svn on the path. It runs in ourFolder, which is set on the
			// line above.
			sh("svnadmin create repo && svn mkdir -q --parents -m init " + repo + " && svn checkout -q " + repo + " wc");
			write(new File(ourFolder, "wc/" + FILE), "one\ntwo\n");
			// Ignoring .project keeps the Eclipse project file, which project.create writes into
			// the working copy, out of the outgoing changes.
			sh("cd wc && svn add -q " + FILE + " && svn propset -q svn:ignore .project . && svn commit -q -m add");
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject project = workspace.getRoot().getProject("i8wc");
			IProjectDescription description = workspace.newProjectDescription("i8wc");
			description.setLocation(new Path(new File(ourFolder, "wc").getAbsolutePath()));
			project.create(description, null);
			project.open(null);
			ourProject = project;
		}
		return ourProject;
	}

	static IFile file() throws Exception {
		return project().getFile(FILE);
	}

	/** Runs the shell command in the folder of the repository and working copy; fails when it does. */
	static String sh(String command) throws Exception {
		// Called before project() has set ourFolder, the command runs in the current directory,
		// because a null directory means that. stderr is merged in so the failure message shows
		// it.
		Process process = new ProcessBuilder("sh", "-c", command).directory(ourFolder).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// All output is read before waitFor, so a full pipe cannot stall the process.
		assertEquals(command + ": " + out, 0, process.waitFor());
		return out;
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sets the local file's text. */
	static void edit(String text) throws Exception {
		write(file().getLocation().toFile(), text);
		// The write bypassed the workspace, so it has to be refreshed before the file is seen as
		// changed.
		file().refreshLocal(IResource.DEPTH_ZERO, null);
	}

	static String read() throws Exception {
		return new String(Files.readAllBytes(file().getLocation().toFile().toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Makes the file say the text and sends it in a remote run of the configuration, the way the remote-run wizard's
	 * job does; answers the session of the new personal change, once the summary has it.
	 */
	static RemoteRunSessionData remoteRun(String text, String comment, String buildTypeId) throws Exception {
		edit(text);
		TCWorkspaceRemoteRunProvider provider = Activator.getDefault().getProvider();
		// Without this refresh the subscriber may not see the edit and could return no sync info.
		provider.getSubscriber().refresh(new IResource[] { project() }, IResource.DEPTH_INFINITE, new NullProgressMonitor());
		SyncInfo info = provider.getSubscriber().getSyncInfo(file());
		assertTrue("no outgoing change of " + FILE, info != null);
		SyncInfoTree tree = new SyncInfoTree();
		tree.add(info);
		BuildType type = Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().findConfigurationById(buildTypeId);
		RemoteRunScheduleJob job = new RemoteRunScheduleJob(provider, false, comment, tree, Collections.singletonList(type),
				PreTestedCommitType.NONE);
		job.schedule();
		// join waits for the job to finish, so getResult is set when it is read.
		job.join();
		IStatus status = job.getResult();
		assertTrue(String.valueOf(status), status.isOK());
		RemoteRunSessionData session = null;
		// If several sessions share the comment, the last one wins, so each call should use its
		// own comment.
		for (RemoteRunSessionData data : Activator.getDefault().getSnapshot().getPersonalSnapshot().getSessions()) {
			if (comment.equals(data.getComment()))
				session = data;
		}
		assertTrue("no session " + comment, session != null);
		long id = session.getChangeId();
		// The summary gets the personal change later than the session list, so the test waits for
		// it.
		StandIn.waitFor("the personal change in the summary", 30000, () -> change(id) != null);
		return session;
	}

	/** The personal change of the summary with this id, or null. */
	static UserChangeInfo change(long id) {
		for (UserChangeInfo info : Activator.getDefault().getSnapshot().getSummaryProvider().getSummary().getPersonalChanges()) {
			if (info.getModification().getId() == id)
				return info;
		}
		return null;
	}

	/**
	 * Waits for the shell with this title, lets the code fill it in (may be null), and presses its button with the
	 * label (without mnemonics).
	 */
	static void answer(String title, String button, Consumer<Shell> fill) throws Exception {
		Shell[] shell = new Shell[1];
		StandIn.waitFor("the dialog " + title, 20000, () -> {
			// Shells can only be looked up on the UI thread.
			Display.getDefault().syncExec(() -> shell[0] = StandIn.shell(title));
			return shell[0] != null;
		});
		StandIn.ui(() -> {
			if (fill != null)
				fill.accept(shell[0]);
			// Button text is compared with the & mnemonic markers removed.
			Button b = (Button) StandIn.find(shell[0], c -> c instanceof Button && button.equals(((Button) c).getText().replace("&", "")));
			assertTrue("no button " + button, b != null);
			b.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T findControl(Composite parent, Class<T> type) {
		return (T) StandIn.find(parent, type::isInstance);
	}
}
