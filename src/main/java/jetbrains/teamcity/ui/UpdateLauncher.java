/*
 * Offers a plugin update when the plugin and server versions do not match. run checks the Eclipse
 * core runtime bundle version. From 3.4.0 on, it hands off to the nested launcher, which asks the
 * user and, on confirmation, picks an updater Action class by the Equinox P2 core version, loads
 * it by reflection and runs it. Older platforms get only an error dialog that names the version.
 * Any failure to pick, load or run the Action is logged and ends in an error message dialog.
 */
package jetbrains.teamcity.ui;

import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Version;

/* 
 * This class launches Equinox P2 UI Based Update Dialog.
 * 
 * We use reflection here to load a class implementing an Action, see below.
 */
public class UpdateLauncher implements Runnable {

  /**
   * Bundle symbolic names passed to Platform.getBundle to read the installed versions.
   */
  public static final String EQUINOX_P2_CORE = "org.eclipse.equinox.p2.core";
  public static final String ECLIPSE_CORE_RUNTIME = "org.eclipse.core.runtime";

  private final IncompatiblePluginError myError;
  private final String myURL;

  public UpdateLauncher(@NotNull final String url, @NotNull final IncompatiblePluginError err) {
    myError = err;
    myURL = url;
  }

  public void run() {
    final Version coreVersion = Util.getBundleVersion(Platform.getBundle(ECLIPSE_CORE_RUNTIME));

    if (useEquinoxP2(coreVersion)) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", "Using Equinox P2 for update");
      final Version equinoxVersion = Util.getBundleVersion(Platform.getBundle(EQUINOX_P2_CORE));
      new EquinoxUpdateLauncher(equinoxVersion, UIUtil.getWorkbenchShell(), myURL, myError).run();
    } else {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/platform",
                              String.format("TeamCity update management failed because Eclipse version too old (%s)", coreVersion));
      final String message = String.format(Messages.getString("UpdateLauncher.eclipse.too.old"), coreVersion);
      InformationalDialog
        .openError(UIUtil.getWorkbenchShell(),
                   Messages.getString("LoginDialog.incompatible.version.dialog.title"),
                   message,
                   Util.createStatus(IStatus.ERROR, message),
                   null);
    }
  }

  static boolean useEquinoxP2(@NotNull final Version version) {
    // Example: 3.3.2 gives false, while 3.4.0 and 3.5.1 give true.
    return version.compareTo(new Version(3, 4, 0)) >= 0;
  }

  private static class EquinoxUpdateLauncher implements Runnable {
    private final IncompatiblePluginError myError;
    private final String myURL;
    private final Shell myShell;
    private final Version myEquinoxVersion;

    private enum EquinoxP2Updater {
      /**
       * Each constant names an Action class that getAction loads by reflection, so these strings
       * must match real class names. A mismatch shows up only at runtime, as a logged load failure
       * followed by the error dialog.
       */
      v1_0_0("jetbrains.teamcity.ui.actions.UpdatePluginAction_v34"), v1_0_100("jetbrains.teamcity.ui.actions.UpdatePluginAction_v35"), v2_0(
        "jetbrains.teamcity.ui.actions.UpdatePluginAction_v36");

      private final String myUpdaterClassName;

      EquinoxP2Updater(@NotNull final String updaterClassName) {
        myUpdaterClassName = updaterClassName;
      }

      @NotNull
      public String getUpdaterClassName() {
        return myUpdaterClassName;
      }

      /**
       * @return implementation of Action which, when executed, checks for and launches update dialog
       */
      @Nullable
      private static Action getAction(@NotNull final EquinoxP2Updater updater) {
        final String className = updater.getUpdaterClassName();
        try {
          final Class<?> clazz = Class.forName(className);
          if (clazz == null) {
            return null;
          }
          return (Action)clazz.newInstance();
        } catch (Throwable t) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Could not load class \"%s\": %s", className, t.getMessage()));
          return null;
        }
      }

      /**
       * Only the major and micro numbers are read. Major 0 throws. Major 1 with micro below 100
       * maps to v1_0_0 (for example 1.0.4), and major 1 with micro 100 or more maps to v1_0_100.
       * Any major of 2 or higher maps to v2_0. The minor number is ignored, so 1.1.0 also gives
       * v1_0_0.
       */
      static EquinoxP2Updater getByEquinoxVersion(@NotNull final Version version) {
        final int major = version.getMajor();
        if (major < 1)
          throw new IllegalArgumentException(String.format("This version (%s) of Equinox P2 not supported by our updater", version));
        if (major == 1) {
          if (version.getMicro() < 100) {
            return v1_0_0;
          } else {
            return v1_0_100;
          }
        }
        return v2_0;
      }
    }

    public EquinoxUpdateLauncher(final Version equinoxVersion, final Shell shell, final String url, final IncompatiblePluginError error) {
      myEquinoxVersion = equinoxVersion;
      myShell = shell;
      myError = error;
      myURL = url;
    }

    public void run() {
      // The two buttons map to OK_ID for launching the update wizard and CANCEL_ID for later. The
      // prompt is formatted with the plugin build number, the URL twice and the server build
      // number.
      int result = InformationalDialog.openQuestion(myShell,
                                                    SWT.ICON_ERROR,
                                                    Messages.getString("LoginDialog.incompatible.version.dialog.title"),
                                                    null,
                                                    Util.createStatus(IStatus.ERROR, String
                                                      .format(Messages.getString("LoginDialog.upgrade.plugin.prompt"), Util.getPluginBuildNumber(), myURL, myURL, myError
                                                        .getServerBuildNumber())),
                                                    null,
                                                    new String[]{
                                                      Messages.getString("LoginDialog.update.plugin.launch.update.wizard.button"),
                                                      Messages.getString("LoginDialog.update.plugin.later.button")},
                                                    new int[] {
                                                      IDialogConstants.OK_ID,
                                                      IDialogConstants.CANCEL_ID});
      if (IDialogConstants.OK_ID == result) {
        // Load the right Action implementation class and execute
        myShell.getDisplay().asyncExec(new Runnable() {
          public void run() {
            try {
              // An unsupported P2 version throws IllegalArgumentException here; it is caught
              // below, logged, and ends in the error dialog.
              final EquinoxP2Updater updater = EquinoxP2Updater.getByEquinoxVersion(myEquinoxVersion);
              Debug.getInstance().log("jetbrains.teamcity.core/debug/platform",
                                      String.format("Using Equinox P2 updater class \"%s\"", updater.getUpdaterClassName()));
              final Action updateAction = EquinoxP2Updater.getAction(updater);
              Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", String.format("Using Equinox P2 update action \"%s\"", updateAction));
              if (updateAction != null) {
                updateAction.run();
                // Returning here is the only path that skips the error dialog. A null Action or
                // any thrown error reaches it.
                return;
              }
            } catch (final Throwable t) {
              Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", t);
            }
            MessageDialog.openError(myShell, myShell.getText(), "Could not launch Update Dialog.");
          }
        });
      }
    }
  }
}
