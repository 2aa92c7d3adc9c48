/*
 * Runs inside the IDE: connects to the test JVM over a loopback socket and reads one command
 * object at a time. Each command is a test class name, which a fresh JUnitCore runs, or "exit",
 * which closes the workbench. A RunListener forwards each test event through send onto the same
 * stream, and "done" follows each class.
 */
package jetbrains.teamcity.testing;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs inside the IDE, in the plug-in's bundle (started by {@link AgentStarter}): connects back to the test JVM, runs
 * the test classes it names with JUnit and sends their events; "exit" closes the workbench.
 */
public class IdeAgent implements Runnable {

	@Override
	public void run() {
		// Parsed before the try, so a missing or non-numeric property escapes run as a
		// NumberFormatException.
		int port = Integer.parseInt(System.getProperty(Eclipse.PORT));
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// The output header is flushed before the input stream opens, since
			// ObjectInputStream's constructor blocks until the peer's header arrives; both ends
			// opening input first would deadlock.
			final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				String command = (String) in.readObject();
				if ("exit".equals(command)) {
					// The workbench may only be closed on the UI thread; asyncExec queues that
					// without waiting.
					Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
					return;
				}
				// A new JUnitCore for each class keeps listeners of earlier classes from reporting
				// again.
				JUnitCore core = new JUnitCore();
				core.addListener(new RunListener() {
					@Override
					public void testStarted(Description description) throws Exception {
						send(out, "started", description, null);
					}

					@Override
					public void testFinished(Description description) throws Exception {
						send(out, "finished", description, null);
					}

					@Override
					public void testFailure(Failure failure) throws Exception {
						send(out, "failed", failure.getDescription(), failure.getException());
					}

					@Override
					public void testAssumptionFailure(Failure failure) {
						try {
							send(out, "assumption", failure.getDescription(), failure.getException());
						} catch (Exception e) {
							// RunListener declares this method without throws, so send's checked
							// exceptions are wrapped.
							throw new IllegalStateException(e);
						}
					}

					@Override
					public void testIgnored(Description description) throws Exception {
						send(out, "ignored", description, null);
					}
				});
				// An unknown class name throws here, ends the loop and sends no "done".
				core.run(Class.forName(command));
				send(out, "done", null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that messages from different threads never interleave on the shared stream.
	 */
	private static synchronized void send(ObjectOutputStream out, String event, Description description, Throwable error)
			throws Exception {
		byte[] serialized = null;
		String text = null;
		if (error != null) {
			StringWriter trace = new StringWriter();
			error.printStackTrace(new PrintWriter(trace));
			text = trace.toString();
			// If the throwable cannot be serialized, serialized stays null and only the trace text
			// goes.
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new ObjectOutputStream(bytes).writeObject(error);
				serialized = bytes.toByteArray();
			} catch (Exception e) {
				// the text will do
			}
		}
		out.writeObject(new Object[] { event, description == null ? null : description.getMethodName(), serialized, text });
		out.flush();
		// Clears the stream's table of written objects, so later messages are not sent as
		// back-references to earlier ones.
		out.reset();
	}
}
