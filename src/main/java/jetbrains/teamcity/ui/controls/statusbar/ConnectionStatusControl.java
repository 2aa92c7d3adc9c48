/*
 * Status-bar label for the server connection. It starts with the not-connected icon and a
 * not-logged-in tooltip, runs the login action on double-click, and offers the login command in
 * its context menu.
 */
package jetbrains.teamcity.ui.controls.statusbar;

import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.ui.LoginAction;
import jetbrains.teamcity.ui.Messages;
import jetbrains.teamcity.ui.util.MenuUtil;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;

public class ConnectionStatusControl extends LabelBasedControl {

  public ConnectionStatusControl() {
    super();
  }

  public ConnectionStatusControl(String id) {
    super(id);
  }

  @Override
  protected void init() {
    getLabel().addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
        new LoginAction().run();
      }
    });
    Menu menu = new Menu(getLabel());
    MenuUtil.addMenuCommand(menu, "jetbrains.teamcity.core.commands.login");
    getLabel().setMenu(menu);
    setToolTip(Messages.getString("StatusWidget.not_logged_in_tooltip_text"));
    // Pushes the tooltip set just above onto the label, later on the UI thread.
    scheduleLabelUpdate();
  }

  protected Image getDefaultLabelImage() {
    return SharedImages.getImageByPath("icons/tc2/notConnected.png");
  }
}
