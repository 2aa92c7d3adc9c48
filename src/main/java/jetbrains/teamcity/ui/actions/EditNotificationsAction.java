/*
 * Gives the URL of the server's notification settings page, built from the snapshot's server URL,
 * or null when no server URL is known.
 */
package jetbrains.teamcity.ui.actions;

import jetbrains.buildServer.RootUrlHolder;
import jetbrains.buildServer.serverSide.WebLinks;
import jetbrains.teamcity.Activator;

import org.jetbrains.annotations.NotNull;

public class EditNotificationsAction extends OpenURLAction{
  public EditNotificationsAction(){
    super(Messages.getString("EditNotificationsAction.label"));
  }

  protected String getURL(){
    final String url = Activator.getDefault().getSnapshot().getServerURL();
    if (url!=null){
      WebLinks links=new WebLinks(new RootUrlHolder(){
        @NotNull public String getRootUrl() {
          return url;
        }

        // Ignores the new value; getRootUrl always returns the URL captured above.
        public void setRootUrl(@NotNull String rootUrl) {
        }
      });
      return links.getEditNotificationsUrl("IDE_Notificator");
    }
    return null;
  }
}
