/*
 * Opens a TeamCity build's output in an Eclipse console, either as the streamed build log or as
 * the build's compilation errors. run() replaces any console already open for the same build ID,
 * then picks the errors path or the log path by mode. The log path pages messages from the server
 * on a background alarm request, prints each page, and re-queues itself while the build is still
 * running. The first page is also scanned for a bracketed build type and checkout directory to set
 * on the console. Single-element arrays carry the fetch offset and the parsed target between the
 * anonymous consumer and the polling runnable.
 */
package jetbrains.teamcity.ui.actions;

import com.intellij.util.AsynchConsumer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.Build;
import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.EclipseIDEAlarm;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.ui.views.Console;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsoleStream;
import org.jetbrains.annotations.Nullable;

public class ViewLogAction extends Action {
  @SuppressWarnings("WeakerAccess")
  public static final int MESSAGES_PAGE_SIZE = 256;

  public enum Mode {
    LOG, ERROR, MINIMIZE_OUTPUT
  }

  /**
   * Same action with the error-view text and icon; the mode passed in still decides whether errors
   * or the log are shown.
   */
  public static class ViewErrorAction extends ViewLogAction {

    private static final String ACTION_NAME = "View Build Errors";

    public ViewErrorAction(Build build, Mode mode) {
      super(build, mode);
      setText(ACTION_NAME);
      setImageDescriptor(SharedImages.getImageDescriptorByPath("icons/tc/Error_view_action.png"));
    }

  }

  private Build myBuild;
  /**
   * Set in run() from the calling thread and read again by showCompilationErrors, so it only holds
   * a value once run() has started.
   */
  private Display display;
  private final Mode myMode;

  public ViewLogAction(Build build, Mode mode) {
    // LOG mode gets the localized log name; both other modes get the error name.
    super(Mode.LOG == mode ? Messages.getString("ViewLogAction.name") : ViewErrorAction.ACTION_NAME);
    setImageDescriptor(SharedImages.getImageDescriptorByPath("icons/tc/Log_view_action.png"));
    setBuild(build);
    myMode = mode;
  }

  /**
   * The action is enabled only while a build is set, and run() uses the build without a null
   * check, relying on that.
   */
  public void setBuild(@Nullable Build build) {
    myBuild = build;
    setEnabled(build != null);
  }

  private static String getName(Build build) {
    return MessageFormat.format("Build #{0}", build.getBuildNumber());
  }

  @Override
  public void run() {
    final long buildID = myBuild.getBuildId();
    final Console console = findConsole("TeamCity " + getName(myBuild), buildID);
    console.setRemoteBuildType(myBuild.getBuildTypeId());
    console.activate();
    final MessageConsoleStream out = console.newMessageStream();
    out.setActivateOnWrite(false);
    // Display.getCurrent() returns null off the SWT UI thread, so run() must be called on the UI
    // thread.
    display = Display.getCurrent();
    console.setTextColor(display.getSystemColor(SWT.COLOR_BLACK));

    // ERROR always shows errors; MINIMIZE_OUTPUT shows them only when the build reports some, and
    // otherwise falls back to the full log like LOG.
    if (Mode.ERROR == myMode || (Mode.MINIMIZE_OUTPUT == myMode && hasCompilationErrors(myBuild))) {
      showCompilationErrors(console);
    } else {
      // target starts as the build type ID and fetched starts at 0, which lets the consumer parse
      // header lines on the first page only.
      createFetchJob(console, display, new String[]{myBuild.getBuildTypeId()}, new int[]{0}, getName(myBuild), buildID, out);
    }
  }

  private boolean hasCompilationErrors(final Build build) {
    // The array lets the runnable write the result; it is read as soon as performAction returns,
    // so it stays false unless the runnable has run by then.
    final boolean[] result = new boolean[]{false};
    final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
    snapshot.getProcessManager()
      .performAction(
        new Runnable() {
          public void run() {
            result[0] = !build.getCompilationErrorMessages().isEmpty();
          }
        },
        "Test compilation errors",
        ConnectionStatusListener.ErrorProcessingKind.RETHROW);
    return result[0];
  }

  private void showCompilationErrors(final Console console) {
    final MessageConsoleStream out = console.newMessageStream();
    final TeamCitySnapshot4Eclipse snapshot = Activator.getDefault().getSnapshot();
    final List<String> errors = new ArrayList<String>();
    snapshot.getProcessManager()
      .performAction(
        new Runnable() {
          public void run() {
            errors.addAll(myBuild.getCompilationErrorMessages());
            // The checkout directory comes from the first three log messages and is null when none
            // of them carries the marker.
            final String checkoutDirectory = findDirectory(myBuild.getLogMessages(0, 3));
            console.setTarget(checkoutDirectory);
          }
        },
        "Fetching compilation errors",
        ConnectionStatusListener.ErrorProcessingKind.RETHROW);
    // Nothing is printed once the stream has been closed.
    if (!out.isClosed()) {
      if (!errors.isEmpty()) {
        console.setTextColor(display.getSystemColor(SWT.COLOR_DARK_RED));
        for (String errLine : errors) {
          out.println(errLine);
        }
      } else {
        out.println("No compilation errors found");
      }
    }
  }

  /**
   * Returns the trimmed text after the first "Checkout directory:" marker found; for example,
   * "Step Checkout directory: /w/a " gives "/w/a". Returns null when no message has the marker.
   */
  private String findDirectory(List<String> logMessages) {
    for (String message : logMessages) {
      final String dirToken = "Checkout directory:";
      if (message.contains(dirToken))
        return message.substring(message.indexOf(dirToken) + dirToken.length(), message.length()).trim();
    }
    return null;
  }

  /**
   * The console type encodes the build ID, so the first existing console for the same build is
   * removed before a fresh one is added.
   */
  private Console findConsole(String name, long buildID) {
    final String type = "jetbrains.teamcity.ui.Console." + buildID;
    final IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
    IConsole[] consoles = manager.getConsoles();
    for (int i = 0; consoles != null && i < consoles.length; i++) {
      if (consoles[i].getType().equals(type)) {
        manager.removeConsoles(new IConsole[]{consoles[i]});
        break;
      }
    }

    final Console console = new Console(name, SharedImages.getImageDescriptorByPath("icons/tc/Log_view_action.png"), true, type);
    manager.addConsoles(new IConsole[]{console});
    return console;
  }

  private void createFetchJob(final Console console, final Display display, final String[] target, final int[] fetched, final String buildName, final long buildID, final MessageConsoleStream out) {
    final EclipseIDEAlarm alarm = (EclipseIDEAlarm) Activator.getDefault().getIDE().createAlarm();
    PlatformUI.getWorkbench().getProgressService();
    final AsynchConsumer<List<String>> buildLogPartsConsumer = new AsynchConsumer<List<String>>() {

      public void consume(List<String> messages) {
        // Header parsing runs only on the first page and stops as soon as the console has a
        // target. A line like "[bt1] Checkout directory: /w/a" sets the build type to bt1 and the
        // console target to /w/a. A line without a leading bracketed token sets target to an empty
        // string.
        if (fetched[0] == 0 && target[0] != null) {
          for (String line : messages) {
            if (console.hasTarget()) {
              break;
            }
            String firstLine = line.trim();
            if (firstLine.startsWith("[") && firstLine.indexOf(']') > 0) {
              target[0] = firstLine.substring(1, firstLine.indexOf(']'));
              console.setRemoteBuildType(target[0]);
              firstLine = firstLine.substring(firstLine.indexOf(']') + 1).trim();
              if (firstLine.startsWith("Checkout directory: ")) {
                console.setTarget(new String(firstLine.substring("Checkout directory: ".length()).trim()));
              }
            } else
              target[0] = "";
          }
        }
        for (String line : messages) {
          if (out.isClosed())
            break;
          out.println(line.trim());
        }
      }

      // Called only after a short page from a finished build: it closes the stream and renames the
      // console on the UI thread.
      public void finished() {
        try {
          if (!out.isClosed()) {
            out.flush();
            out.close();
          }
        } catch (IOException e) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/ui", e);
        }
        display.asyncExec(new Runnable() {
          public void run() {
            console.setName(MessageFormat.format("TeamCity {0} - Completed", buildName));
          }
        });
      }
    };
    alarm.addRequest(new Runnable() {
      public void run() {
        RemoteBuildServerFacade facade = Activator.getDefault().getSnapshot().getServerFacade();
        final Build build = facade.findBuildInstanceById(buildID);
        // isFinished is read before the fetch, so a finished flag means this page already reaches
        // the log's end. A build that finishes just after the check is caught on the next round.
        while (true) {
          boolean finished = build.isFinished();
          final List<String> messages = build.getLogMessages(fetched[0], MESSAGES_PAGE_SIZE);
          buildLogPartsConsumer.consume(Collections.unmodifiableList(messages));
          fetched[0] += messages.size();
          // A closed stream stops polling, and a full page fetches the next one at once. A short
          // page from a finished build completes the log. Otherwise the runnable marks the console
          // Running and re-queues itself with a 1000 delay.
          if (out.isClosed()) {
            break;
          } else if (messages.size() >= MESSAGES_PAGE_SIZE) {
            continue;
          } else if (finished) {
            buildLogPartsConsumer.finished();
            break;
          } else {
            display.asyncExec(new Runnable() {
              public void run() {
                console.setName(MessageFormat.format("TeamCity {0} - Running", buildName));
              }
            });
            alarm.addRequest(this,
              1000,
              Messages.getString("ViewLogAction.load.log.task.name"),
              null,
              true);
            break;
          }
        }
      }
    }, 0, Messages.getString("ViewLogAction.load.log.task.name"), null, true);

  }
}
