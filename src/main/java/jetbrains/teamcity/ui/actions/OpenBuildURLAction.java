/*
 * Opens a URL supplied by the caller, and is enabled only while that URL is non-null.
 */
package jetbrains.teamcity.ui.actions;

import org.jetbrains.annotations.Nullable;

public class OpenBuildURLAction extends OpenURLAction{
  private String myURL;

  public OpenBuildURLAction(String url){
    super(Messages.getString("OpenBuildURLAction.name"));
    setURL(url);
  }

  /**
   * Can be called again later to change the target and re-evaluate the enabled state.
   */
  public void setURL(@Nullable String url){
    myURL=url;
    setEnabled(url!=null);
  }

  protected String getURL(){
    return myURL;
  }
}
