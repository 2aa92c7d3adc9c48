/*
 * Applies one investigation change (assign, give up or mark as fixed) to one or more work items.
 * run picks a command by action type. Each command shows a dialog on the workbench shell, and on
 * OK it queues a RefreshSummaryCommand subclass whose execute first changes every item, then calls
 * the inherited execute. Assigning first loads the current user, the committers of the items'
 * projects and all server users with a busy cursor shown.
 */
package jetbrains.teamcity.ui.actions;

import java.util.HashSet;
import java.util.Set;

import jetbrains.buildServer.ConnectionStatusListener;
import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.RefreshSummaryCommand;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.buildServer.serverSide.auth.AuthenticationFailedException;
import jetbrains.buildServer.users.User;
import jetbrains.buildServer.users.UserSet;
import jetbrains.buildServer.xmlrpc.RemoteCallException;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.workflow.IWorkItem;
import jetbrains.teamcity.ui.UIUtil;
import jetbrains.teamcity.ui.views.AssignResponsibilityDialog;
import jetbrains.teamcity.ui.views.CommentsDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class InvestigationAction extends Action{
  public static enum ActionType{GIVEUP,CLOSE,ASSIGN}
  private final ActionType myType;
  private final IWorkItem[] myItems;


  public InvestigationAction(ActionType type,IWorkItem... items){
    myType=type;
    myItems = items;
  }

  public void run(){
    switch(myType){
    case ASSIGN:
      new AssignCommand(myItems).run();
      break;
    case GIVEUP:
      new GiveUpCommand(myItems).run();
      break;
    case CLOSE:
      new CloseCommand(myItems).run();
      break;
    }
  }

  /**
   * Collects distinct project ids first, so the server is asked once per project: three items from
   * two projects make two calls. The committers are merged into a HashSet-backed UserSet, so
   * duplicates collapse. It calls the server facade, which is why it is used inside a process
   * manager action.
   */
  private static UserSet<User> getProjectsCommitters(IWorkItem... items){
    HashSet<String> projects=new HashSet<String>();
    for(IWorkItem item:items){
      projects.add(item.getProject().getProjectId());
    }
    UserSet<User> userSet=new UserSet<User>(){
      private final HashSet<User> users=new HashSet<User>();

      public Set<User> getUsers(){
        return users;
      }
    };
    RemoteBuildServerFacade facade=Activator.getDefault().getSnapshot().getServerFacade();
    for(String id:projects){
      userSet.getUsers().addAll(facade.getProjectCommitters(id).getUsers());
    }

    return userSet;
  }

  private static class AssignCommand implements Runnable{
    private final IWorkItem[] items;

    AssignCommand(IWorkItem... items) {
      this.items = items;
    }

    public void run(){
      final Shell shell=UIUtil.getWorkbenchShell();
      // Slots hold the current user, the project committers and all users, in that order; an array
      // is used so the nested runnables can fill values read after showWhile returns.
      final Object[] result=new Object[3];
      BusyIndicator.showWhile(shell.getDisplay(), new Runnable(){
        public void run(){
          Activator.getDefault().getSnapshot().getProcessManager().performAction(new Runnable(){
            public void run(){
              TeamCitySnapshot4Eclipse snapshot=Activator.getDefault().getSnapshot();
              result[0]=snapshot.getUser();
              result[1]=getProjectsCommitters(items);
              result[2]=snapshot.getServerFacade().getUsers();
            }
          },"Loading Project's Users credentials", ConnectionStatusListener.ErrorProcessingKind.RETHROW);
        }
      });
      
      // The casts depend on the slot order filled above.
      final AssignResponsibilityDialog dialog=new AssignResponsibilityDialog(shell,(User)result[0],(UserSet<User>)result[1],(UserSet<User>)result[2]);
      if (dialog.open()==Window.OK){
        BusyIndicator.showWhile(shell.getDisplay(), new Runnable(){
          public void run(){
            // The item changes run later in the queued command; the busy cursor only covers adding
            // it to the queue.
            Activator.getDefault().getIDE().addToQueue(new RefreshSummaryCommand(Activator.getDefault().getSnapshot()){
              public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException{
                for(IWorkItem item:items){
                  User user=dialog.getUser();
                  // A null user from the dialog means the investigation is given up instead of
                  // reassigned; the same comment goes to every item.
                  if (user==null){
                    item.giveup(dialog.getComment());
                  } else {
                    item.assign(user,dialog.getComment());
                  }
                }
                // Called after all items are changed so the refresh reflects them.
                super.execute();
              }
            });
          }
        });
      }
    }
  }

  /**
   * Asks for a comment, then gives up each item with it inside a queued refresh command.
   */
  private static class GiveUpCommand implements Runnable{
    private final IWorkItem[] items;

    GiveUpCommand(IWorkItem... items) {
      this.items = items;
    }

    public void run(){
      final CommentsDialog dialog=new CommentsDialog(UIUtil.getWorkbenchShell(),"Give Up Investigation...","Enter comment:",null){
        protected String getHelpContextID(){
          return "jetbrains.teamcity.help.ui.giveUpInvestigation";
        }
      };
      if (dialog.open()==Window.OK){
        BusyIndicator.showWhile(UIUtil.getWorkbenchShell().getDisplay(), new Runnable(){
          public void run(){
            Activator.getDefault().getIDE().addToQueue(new RefreshSummaryCommand(Activator.getDefault().getSnapshot()){
              public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException{
                for(IWorkItem item:items){
                  item.giveup(dialog.getComment());
                }
                super.execute();
              }
            });
          }
        });
      }
    }
  }
  /**
   * Asks for a comment, then closes each item with it inside a queued refresh command, which the
   * dialog calls marking as fixed.
   */
  private static class CloseCommand implements Runnable{
    private final IWorkItem[] items;

    CloseCommand(IWorkItem... items) {
      this.items = items;
    }

    public void run(){
      final CommentsDialog dialog=new CommentsDialog(UIUtil.getWorkbenchShell(),"Mark As Fixed","Enter comment:",null){
        protected String getHelpContextID(){
          return "jetbrains.teamcity.help.ui.markFixedInvestigation";
        }
      };
      if (dialog.open()==Window.OK){
        BusyIndicator.showWhile(UIUtil.getWorkbenchShell().getDisplay(), new Runnable(){
          public void run(){
            Activator.getDefault().getIDE().addToQueue(new RefreshSummaryCommand(Activator.getDefault().getSnapshot()){
              public void execute() throws AuthenticationFailedException, IncompatiblePluginError, RemoteCallException{
                for(IWorkItem item:items){
                  item.close(dialog.getComment());
                }
                super.execute();
              }
            });
          }
        });
      }
    }
  }
}
