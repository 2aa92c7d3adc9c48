/*
 * Prints timestamped diagnostic lines to standard output, filtered by named options that the
 * Eclipse platform supplies. The single lazily created instance first checks that both the
 * platform and this plug-in run in debug mode, and only then copies each option below into a map.
 * Every log call and every root timing marker checks that map before printing. All output goes
 * through one formatter that adds the date, the thread name and a short option label. Timing
 * markers measure elapsed milliseconds, and child markers are printed, indented, only when their
 * root reports.
 */
package jetbrains.teamcity.core;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jetbrains.teamcity.Activator;

import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;

/**
 * Debug handler.
 * Debug mode is turned on when plug-in started with 'debug' command line switch
 *
 */
public class Debug {
  /**
   * Option keys are slash paths under the plug-in id. sysout cuts off that id plus the following
   * slash and turns the remaining slashes into dots, so DEBUG_VCS_DETAIL is printed as
   * "debug.vcs.detail".
   */
  public static final String DEBUG_UI = "jetbrains.teamcity.core/debug/ui"; //$NON-NLS-1$
  public static final String DEBUG_COMMUNICATIONS = "jetbrains.teamcity.core/debug/communications"; //$NON-NLS-1$
  public static final String DEBUG_PATCHER = "jetbrains.teamcity.core/debug/patcher"; //$NON-NLS-1$
  public static final String DEBUG_PARSER = "jetbrains.teamcity.core/debug/parser"; //$NON-NLS-1$
  public static final String DEBUG_PLATFORM = "jetbrains.teamcity.core/debug/platform"; //$NON-NLS-1$
  public static final String DEBUG_VCS = "jetbrains.teamcity.core/debug/vcs"; //$NON-NLS-1$
  public static final String DEBUG_VCS_DETAIL = DEBUG_VCS + "/detail"; //$NON-NLS-1$
  public static final String DEBUG_TEAMCITY = "jetbrains.teamcity.core/debug/teamcity"; //$NON-NLS-1$
  public static final String PERFORMANCE_VCS = "jetbrains.teamcity.core/perfomance/vcs"; //$NON-NLS-1$
  public static final String PERFORMANCE_TEAMCITY = "jetbrains.teamcity.core/perfomance/teamcity"; //$NON-NLS-1$
  public static final String DEBUG_COVERAGE = "jetbrains.teamcity.core/debug/coverage"; //$NON-NLS-1$
  public static final String PERFORMANCE_COVERAGE = "jetbrains.teamcity.core/perfomance/coverage"; //$NON-NLS-1$
  public static final String DEBUG_UPDATER = "jetbrains.teamcity.core/debug/updater"; //$NON-NLS-1$

  /**
   * Created on the first getInstance call and reused afterwards, so the debug flags and options
   * are read only once per run.
   */
  private static Debug ourInstance;
  private boolean myIsDebugMode = false;
  private boolean myIsPluginInDebugMode = false;
  /**
   * Filled only by loadOptions. If either debug flag is false the map stays empty, and then every
   * isDebugOption call returns false.
   */
  private final HashMap<String,Boolean> options = new HashMap<String,Boolean>();

  public static Debug getInstance() {
    if (ourInstance == null)
      ourInstance = new Debug();
    return ourInstance;
  }

  /**
   * Any Throwable raised while querying the platform or the activator is swallowed. The flags keep
   * whatever values were set before the throw, and the options stay unloaded.
   */
  private Debug() {
    try {
      myIsDebugMode = Platform.inDebugMode();
      if (myIsDebugMode) {
        // The plug-in's own debugging flag is read only after the platform reports debug mode.
        myIsPluginInDebugMode = Activator.getDefault().isDebugging();
        if (myIsPluginInDebugMode) {
          loadOptions();
        }
      }
    }
    catch (Throwable t) {
    }
  }

  public boolean isDebugMode() {
    return myIsDebugMode && myIsPluginInDebugMode;
  }

  /**
   * Checks whether the given option is enabled.
   * 
   * @param option
   *          a slash-delimited path identifying an option
   * @return true if the option is enabled, and false otherwise
   */
  protected boolean isDebugOption(final String option) {
    // Any string that is not one of the keys loaded above maps to null and counts as disabled.
    final Boolean stored = options.get(option);
    if (stored == null) { return false; }
    return stored.booleanValue();
  }

  /**
   * Platform.getDebugOption returns a string or null. Boolean.valueOf gives true only for "true"
   * in any letter case, so an unset option reads as false.
   */
  private synchronized void loadOptions() {
    options.clear();
    options.put(DEBUG_UI, Boolean.valueOf(Platform.getDebugOption(DEBUG_UI)));
    options.put(DEBUG_COMMUNICATIONS, Boolean.valueOf(Platform.getDebugOption(DEBUG_COMMUNICATIONS)));
    options.put(DEBUG_PATCHER, Boolean.valueOf(Platform.getDebugOption(DEBUG_PATCHER)));
    options.put(DEBUG_PARSER, Boolean.valueOf(Platform.getDebugOption(DEBUG_PARSER)));
    options.put(DEBUG_PLATFORM, Boolean.valueOf(Platform.getDebugOption(DEBUG_PLATFORM)));
    options.put(DEBUG_VCS, Boolean.valueOf(Platform.getDebugOption(DEBUG_VCS)));
    options.put(DEBUG_VCS_DETAIL, Boolean.valueOf(Platform.getDebugOption(DEBUG_VCS_DETAIL)));
    options.put(DEBUG_TEAMCITY, Boolean.valueOf(Platform.getDebugOption(DEBUG_TEAMCITY)));
    options.put(PERFORMANCE_VCS, Boolean.valueOf(Platform.getDebugOption(PERFORMANCE_VCS)));
    options.put(PERFORMANCE_TEAMCITY, Boolean.valueOf(Platform.getDebugOption(PERFORMANCE_TEAMCITY)));
    options.put(DEBUG_COVERAGE, Boolean.valueOf(Platform.getDebugOption(DEBUG_COVERAGE)));
    options.put(PERFORMANCE_COVERAGE, Boolean.valueOf(Platform.getDebugOption(PERFORMANCE_COVERAGE)));
    options.put(DEBUG_UPDATER, Boolean.valueOf(Platform.getDebugOption(DEBUG_UPDATER)));
  }

  /**
   * Prints only when the option is enabled. The three overloads differ only in whether they print
   * the message, the stack trace (through printStackTrace to standard error), or both, in that
   * order.
   */
  public void log(final String option, final String message) {
    if (Debug.getInstance().isDebugOption(option)) {
      sysout(option, message);
    }
  }
  public void log(@NotNull final String option, @NotNull final String message, @NotNull final Throwable error) {
    if (Debug.getInstance().isDebugOption(option)) {
      sysout(option, message);
      error.printStackTrace();
    }
  }
  public void log(final String option, final Throwable error) {
    if (Debug.getInstance().isDebugOption(option)) {
      error.printStackTrace();
    }
  }

  /**
   * Markers are created even when debugging is off; the option check happens only when a root
   * marker reports.
   */
  public TimestampMarker createMarker(final String type, final String name) {
    return new TimestampMarker(type, name);
  }

  /**
   * Elapsed-time record for one option. A root marker prints its own line and then, recursively,
   * the lines of all its children.
   */
  public static class TimestampMarker {
    private TimestampMarker myParent;
    private final String myName;
    /**
     * Not final because report with reset moves the start point to the last report time.
     */
    private long myCreatedTimestamp;
    private final String myOption;
    private final ArrayList<TimestampMarker> myChildren = new ArrayList<TimestampMarker>();

    /**
     * Together with myMessage, holds the values of the most recent report call that internalReport
     * prints.
     */
    private long myReportTime;
    private String myMessage;

    private TimestampMarker(final String type, final String name) {
      myOption = type;
      myName = name;
      myCreatedTimestamp = System.currentTimeMillis();
    }

    /**
     * A child copies its parent's option and name. It is printed without the name, and only while
     * the root reports.
     */
    private TimestampMarker(final TimestampMarker parent) {
      this(parent.myOption, parent.myName);
      myParent = parent;
    }

    /**
     * Example: created at 1000 and reported at 1250 with message "load", a root named "sync"
     * prints " sync: load: [250] ms". A child prints a tab and no name. The indent depends only on
     * having a parent, so grandchildren also get a single tab.
     */
    private void internalReport() {
      final long delta = myReportTime - myCreatedTimestamp;
      final String indent = myParent == null ? "" : "\t";
      final String name = myParent == null ? myName + ":" : "";
      final String formatted = MessageFormat.format("{3} {0} {1}: [{2}] ms", name, myMessage, String.valueOf(delta),
          indent);
      sysout(myOption, formatted);

      for (final TimestampMarker child : myChildren)
        child.internalReport();
    }

    public TimestampMarker report(final String message) {
      return report(message, false);
    }

    /**
     * Only a root whose option is enabled prints, and it prints the whole subtree. Reporting a
     * child just stores its time and message until the root reports. With reset, the next report
     * measures from this one, e.g. reports at 300 ms and 500 ms give 300 and then 200.
     */
    public TimestampMarker report(final String message, final boolean reset) {
      myReportTime = System.currentTimeMillis();
      myMessage = message;
      if (myParent == null && Debug.getInstance().isDebugOption(myOption)) {
        internalReport();
      }
      if (reset) {
        myCreatedTimestamp = myReportTime;
      }
      return this;
    }

    /**
     * The child's timer starts now, not at the parent's start, so its delta covers only the time
     * since this call.
     */
    public TimestampMarker createChild() {
      final TimestampMarker childMarker = new TimestampMarker(this);
      myChildren.add(childMarker);
      return childMarker;
    }
  }

  /**
   * The type must be longer than the plug-in id plus one character, or substring throws.
   * MessageFormat renders the Date in the locale's short date and time form.
   */
  private static void sysout(final String type, final String message) {
    final String uiType = type.substring("jetbrains.teamcity.core".length() + 1, type.length()).replaceAll("/", ".");
    System.out.println(MessageFormat.format("{2} [{3}] {0}: {1}", uiType, message, new Date(), Thread.currentThread().getName()));
  }
}
