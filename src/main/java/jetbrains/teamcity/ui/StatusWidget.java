/*
 * Shows TeamCity notifications as tray popups for one workbench window. init registers a listener
 * with the plugin's notification dispatcher, plus a window listener that unregisters it when that
 * window closes. Each incoming message is checked against the notification preference, then turned
 * into a tray entry on the SWT UI thread.
 */
package jetbrains.teamcity.ui;

import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.NotificationDispatcher;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.ui.actions.OpenBuildURLAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.jetbrains.annotations.NotNull;

public class StatusWidget {

  private TeamCityIDEAdapter myNotificationListener;

  public void init(final IWorkbenchWindow workbenchWindow) {
    // This listener covers the whole workbench, so the identity check below ignores other windows
    // closing. Removing itself after disposal stops it from outliving the window.
    workbenchWindow.getWorkbench().addWindowListener(new IWindowListener() {
      public void windowClosed(final IWorkbenchWindow window) {
        if (window == workbenchWindow) {
          windowDispose();
          workbenchWindow.getWorkbench().removeWindowListener(this);
        }
      }

      public void windowActivated(final IWorkbenchWindow window) {
      }

      public void windowDeactivated(final IWorkbenchWindow window) {
      }

      public void windowOpened(final IWorkbenchWindow window) {
      }
    });
    myNotificationListener = new TeamCityIDEAdapter() {
      @Override
      public boolean isActive() {
        return false;
      }

      @Override
      public void onMessageReceived(@NotNull final NotificationMessage event, final boolean silent) {
        // The preference is read for every message, so toggling it takes effect without
        // registering again.
        if (!Activator.getDefault().getPreferenceStore().getBoolean(Constants.Preferences.NOTIFICATION_ENABLED))
          return;
        // The tray is an SWT widget and must be built on the display thread, so the work is posted
        // there instead of running on the thread that delivered the message.
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            final NotificationTray tray = NotificationTray.getTray(UIUtil.getWorkbenchShell());
            // Each entry carries the event's configuration name, an icon and title from its event
            // type, the message, the shared autohide setting, a non-personal flag, and one action
            // that opens the build's detail link.
            tray.show(
              new TrayEntry(Util.getEventConfigurationName(event),
                Util.getEventImage(event.getEventType()),
                event.getEventType().getName(),
                event.getMessage(), NotificationTray.isAutohidePublic(), false, new IAction[]{
                new OpenBuildURLAction(event.getDetailLink())}));
          }
        });
      }
    };
    Activator.getDefault().getNotificationDispatcher().addListener(myNotificationListener, NotificationDispatcher.Scope.ALL);
  }

  private void windowDispose() {
    Activator.getDefault().getNotificationDispatcher().removeListener(myNotificationListener);
  }

  /**
   * Tray item that holds only what it was given. Two entries are equal when their personal flag
   * and configuration name match, regardless of title, message or actions.
   */
  private static final class TrayEntry implements NotificationTray.ITrayEntry {

    private final boolean isAutohide;
    private final IAction[] myActions;
    private final String myTitle;
    private final Image myImage;
    private final String myMessage;
    private final boolean isPersonal;
    private final String myConfigurationName;

    /**
     * 
     * @param cfgName configuration name (with <code>isPersonal</code> flag, used for equality)
     */
    private TrayEntry(final String cfgName, final Image icon, final String title, final String message,
                      final boolean autohide, final boolean personal, final IAction[] actions)
    {
      myConfigurationName = cfgName;
      isAutohide = autohide;
      myActions = actions;
      myTitle = title;
      myImage = icon;
      myMessage = message;
      isPersonal = personal;
    }

    public boolean isAutohide() {
      return isAutohide;
    }

    public String getTitle() {
      return myTitle;
    }

    public String getMessage() {
      return myMessage;
    }

    public Image getIcon() {
      return myImage;
    }

    public IAction[] getActions() {
      return myActions;
    }

    public boolean equals(final Object obj) {
      if (obj instanceof TrayEntry) {
        return isPersonal == ((TrayEntry)obj).isPersonal && java.util.Objects.equals(myConfigurationName, ((TrayEntry)obj).myConfigurationName);
      }
      // Objects that are not a TrayEntry fall back to identity comparison.
      return super.equals(obj);
    }

    public int hashCode() {
      // Hashes the same two fields that equals compares, for example "false::" followed by the
      // name, so equal entries share a hash code. A null name is formatted as the text null.
      return String.format("%s::%s", Boolean.toString(isPersonal), myConfigurationName).hashCode();
    }
  }
}
