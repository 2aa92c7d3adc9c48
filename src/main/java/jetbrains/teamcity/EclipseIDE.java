/*
 * Eclipse implementation of the TeamCity Ide callback interface, bridging a server snapshot to the
 * workbench. setSnapshot attaches the notification and personal-change listeners to the snapshot,
 * starts the HTTP activation server with a Navigator, and re-registers every stored
 * StateChangedListener. disposeShapshot undoes this, first saving the remote-run sessions. Two
 * listener sets are kept: StateChangedListeners are remembered so they can follow the current
 * snapshot, while ITeamCityIDEListeners receive notifications, personal build results and status
 * and summary updates. UI work such as the login dialog and info messages is run on the SWT
 * display thread.
 */
package jetbrains.teamcity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import jetbrains.buildServer.Ide;
import jetbrains.buildServer.IdeAlarm;
import jetbrains.buildServer.IncompatiblePluginError;
import jetbrains.buildServer.StateChangedListener;
import jetbrains.buildServer.TeamCityCommand;
import jetbrains.buildServer.TeamCitySnapshot;
import jetbrains.buildServer.TeamServerSummaryProvider;
import jetbrains.buildServer.UserChangeInfo;
import jetbrains.buildServer.activation.HttpActivationServer;
import jetbrains.buildServer.delayedCommit.RemoteRunSessionData;
import jetbrains.buildServer.notification.NotificationMessage;
import jetbrains.buildServer.serverMessages.NotificationListener;
import jetbrains.buildServer.serverMessages.PersonalChangeProcessor;
import jetbrains.buildServer.serverProxy.ApplicationFacade;
import jetbrains.buildServer.serverProxy.RemoteBuildServerFacade;
import jetbrains.buildServer.xmlrpc.XmlRpcTarget;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ITeamCityIDEListener;
import jetbrains.teamcity.core.TeamCityIDEAdapter;
import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.ui.LoginDialog;
import jetbrains.teamcity.ui.Navigator;

import org.apache.xmlrpc.XmlRpcClientException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type-level comment describes the whole class; see the file's opening comment.
 */
@SuppressWarnings("restriction")
public class EclipseIDE implements Ide {
	
	/**
	 * A CoreException that carries only the IStatus it is given.
	 */
	static class TCCommunicationException extends CoreException{
		private static final long serialVersionUID = 1L;
		public TCCommunicationException(IStatus status) {
			super(status);
		}
	}
	
	/**
	 * The one alarm that both addToQueue overloads use; createAlarm hands out separate instances.
	 */
	private final IdeAlarm myQueue = new EclipseIDEAlarm();
	/**
	 * A copy-on-write set, so the dispatch loops iterate over a snapshot: listeners can be added
	 * or removed during a callback without error, and adding the same listener twice has no
	 * effect.
	 */
	private final Collection<ITeamCityIDEListener> myListeners = new CopyOnWriteArraySet<ITeamCityIDEListener>();
	
	private TeamCitySnapshot4Eclipse mySnapshot;
	/**
	 * Remembered so that each listener can be moved onto a new snapshot in setSnapshot; access
	 * through addListener and removeListener is synchronized.
	 */
	private final ArrayList<StateChangedListener> myStateChangedListeners=new ArrayList<StateChangedListener>();
	private Navigator myActivator;
	private ArrayList<String> myActiveTeamcityResources = new ArrayList<String>();
	
	public EclipseIDE() {
		// Because this listener is registered at construction, every successful personal change
		// that arrives through myPersonalChangeListener is followed by a delayed commit.
		addDelayedCommitListener();
	}
	private void addDelayedCommitListener() {
		addListener(new TeamCityIDEAdapter(){
			@Override
			public void processChangeSucceeded(
					@NotNull RemoteRunSessionData remoteRunSessionData,
					@NotNull UserChangeInfo changeInfo) {
				RemoteRunManager2.doDelayedCommit(remoteRunSessionData, changeInfo);
			}
		});
	}

	void dispose(){
		disposeShapshot();
	}
	
	
	private void disposeShapshot(){
		// When no snapshot has been set, only the activation server shutdown below runs.
		// mySnapshot is not cleared here; setSnapshot overwrites it immediately after.
		if (mySnapshot!=null){
			// Sessions are saved before the snapshot is disposed, while it can still supply them.
			flushPersonalChanges(mySnapshot);
			mySnapshot.getNotificationDispatcher().removeListener(myNotificationListener);
			mySnapshot.getPersonalBuildEventDispatcher().removeListener(myPersonalChangeListener);
			mySnapshot.dispose();
			// Loops over a copy rather than the live list.
			for (StateChangedListener l : new ArrayList<StateChangedListener>(myStateChangedListeners)){
				mySnapshot.removeStateChangedListener(l);
			}
		}
		// Shutdown is attempted whether or not a snapshot existed, and any Throwable is dropped so
		// disposal always completes.
		try{
			HttpActivationServer.getInstance().shutdown();
		}catch(Throwable e){
			//ignore
		}
	}
	
	public void flushPersonalChanges(TeamCitySnapshot snapshot){
		// The sessions come from the given snapshot, but the server URL used as the save key comes
		// from mySnapshot through getServerURL.
		List<RemoteRunSessionData> datas = snapshot.getPersonalSnapshot().getSessions();
		snapshot.getPersonalSnapshot().shouldBeSaved();
		RemoteRunManager2.saveData(getServerURL(), datas);
	}

	
	void setSnapshot(@NotNull TeamCitySnapshot4Eclipse snapshot) throws TCCommunicationException{
		
		// The previous snapshot is flushed and detached before the new one replaces it.
		if (mySnapshot!=null){
			disposeShapshot();
		}
		mySnapshot = snapshot;
        mySnapshot.getNotificationDispatcher().addListener(myNotificationListener);
        mySnapshot.getPersonalBuildEventDispatcher().addListener(myPersonalChangeListener);
        //initialize activation server
		try {
			myActivator=new Navigator();
			HttpActivationServer.getInstance().start(myActivator);
		} catch (Exception t) {
			XmlRpcClientException adapted = new XmlRpcClientException(
				String.format(
					jetbrains.teamcity.core.Messages.getString("TeamCityIDE.http_activation_failed_error_message"), //$NON-NLS-1$
					t.toString()), t);
			Activator.getDefault().getLog()
				.log(Util.createStatus(IStatus.ERROR, adapted));
		}
		
		// Stored listeners are copied onto the new snapshot so that they survive a snapshot swap.
		for (StateChangedListener l : new ArrayList<StateChangedListener>(myStateChangedListeners)){
			mySnapshot.addStateChangedListener(l);
		}
		
	}

	public synchronized void addListener(@NotNull StateChangedListener listener) {
		myStateChangedListeners.add(listener);
		// The listener is stored even when there is no snapshot yet; setSnapshot attaches it
		// later.
		if (mySnapshot!=null){
			mySnapshot.addStateChangedListener(listener);
		}
	}

	public synchronized void removeListener(@Nullable StateChangedListener listener) {
		// A null listener is ignored.
		if (listener != null){
			myStateChangedListeners.remove(listener);
			if (mySnapshot!=null){
				mySnapshot.removeStateChangedListener(listener);
			}
		}
	}
	
	public void addToQueue(TeamCityCommand command) {
		myQueue.addRequest(command, 0, "");
	}

	public void addToQueue(TeamCityCommand command, long delay) {
		// The delay is narrowed to int, so values above Integer.MAX_VALUE do not keep their
		// magnitude.
		myQueue.addRequest(command, (int)delay, "");
	}

	public IdeAlarm createAlarm() {
		return new EclipseIDEAlarm();
	}

	public ApplicationFacade createApplicationFacade() {
		 // The returned facade's cancelables always report not canceled with a sleeping period of
		 // 0, and onProcessCanceled does nothing.
		 ApplicationFacade facade = new ApplicationFacade() {
				
				public XmlRpcTarget.Cancelable createCancelable() {
					return new XmlRpcTarget.Cancelable() {
						
						public boolean isCanceled() {
							return false;
						}
						
						public long sleepingPeriod() {
							return 0;
						}
					};
				}
				
				public void onProcessCanceled() {
					
				}
			};
		 return facade;
	}
	
	void addListener(ITeamCityIDEListener listener){
		myListeners.add(listener);
	}
	
	void removeListener(ITeamCityIDEListener listener){
		myListeners.remove(listener);
	}
	
	public void invokeManualLogin(@Nullable final String message) {
		// Off the UI thread, the login is posted asynchronously and this call returns at once; on
		// the UI thread the dialog opens inline.
		if (!isDispatchThread()) {
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					doLogin(message);
				}
			});
		} else {
			doLogin(message);
		}
	}

	public boolean isDispatchThread() {
		Display currentDisplay = getDisplay();
		// Returns false once the display is disposed, even when called on its former thread.
		return !currentDisplay.isDisposed() && currentDisplay.getThread() == Thread.currentThread();
	}

	
	
	private Display getDisplay(){
		// Prefers the display of the calling thread and falls back to the default display when
		// there is none or it is disposed.
		Display currentDisplay= Display.getCurrent();
		if (currentDisplay==null || currentDisplay.isDisposed()){
			currentDisplay = Display.getDefault();
		}
		return currentDisplay;
	}
	public boolean isDisposed() {
		return false;
	}

	public void showIncompatibleVersionProblemMessage(RemoteBuildServerFacade facade, IncompatiblePluginError error) {
		// The incompatibility is handled by logging out of the plugin's snapshot; the facade and
		// error are not read.
		Activator.getDefault().getSnapshot().logout();
	}

	public void showInfoMessage(final String message, final String caption) {
		// Queued asynchronously; the active shell is looked up when the runnable runs, not when it
		// is queued.
		getDisplay().asyncExec(new Runnable(){
			public void run(){
				Shell shell=getDisplay().getActiveShell();
				MessageDialog.openInformation(shell, caption, message);
			}
		});
	}
	
	public void updateStatus() {
		// Forwarded to every registered ITeamCityIDEListener in iteration order.
		for (ITeamCityIDEListener listener : getListeners()) {
			listener.updateStatus();
		}
	}

	public void updateSummary(TeamServerSummaryProvider summaryProvider) {
		for (ITeamCityIDEListener listener : getListeners()) {
			listener.updateSummary(summaryProvider);
		}
		
	}

	private Collection<ITeamCityIDEListener> getListeners() {
		return myListeners;
	}

	private void doLogin(String message) {
		// Cancels every job belonging to the LoginDialog.class family before a new dialog opens.
		Job.getJobManager().cancel(LoginDialog.class);
		Shell shell=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		LoginDialog dialog = new LoginDialog(shell);
		dialog.setInitialErrorMessage(message);
		dialog.open();
	}
	
	public String getServerURL() {
		return mySnapshot.getServerURL();
	}
	
	/**
	 * Relays the personal build results from the snapshot to every ITeamCityIDEListener, including
	 * the delayed-commit adapter added in the constructor.
	 */
	private final PersonalChangeProcessor myPersonalChangeListener = new PersonalChangeProcessor() {
		public void processChangeSucceeded(@NotNull RemoteRunSessionData remoteRunSessionData,
				@NotNull UserChangeInfo personalChangeInfo) {
			for (final ITeamCityIDEListener l : getListeners()) {
				l.processChangeSucceeded(remoteRunSessionData, personalChangeInfo);
			}
		}

		public void processChangeFailed(@NotNull RemoteRunSessionData remoteRunSessionData,
				@NotNull UserChangeInfo personalChangeInfo) {
			for (final ITeamCityIDEListener l : getListeners()) {
				l.processChangeFailed(remoteRunSessionData, personalChangeInfo);
	   		}
		}
	};
	
	
	public boolean isFilterSummaryByCurrentProject() {
		// Reads the same key as Constants.Preferences.TEAMCITY_DATE_RESTRICT_SCOPE, written here
		// as a literal.
		return Activator.getDefault().getPreferenceStore().getBoolean("jetbrains.teamcity.data.scope");
	}

	public void setFilterSummaryByCurrentProject(boolean filterIt) {
		Activator.getDefault().getPreferenceStore().setValue("jetbrains.teamcity.data.scope", filterIt); //$NON-NLS-1$
	}
	
	public IdeAlarm getQueue() {
		return myQueue;
	}
	
    private final NotificationListener myNotificationListener = new NotificationListener() {
    	
		public void onMessageReceived(NotificationMessage message, boolean silent) {
			// Messages about personal builds are dropped here; system messages below are always
			// forwarded.
			if (!message.isPersonalBuild()) {
				for (ITeamCityIDEListener l : getListeners()) {
					l.onMessageReceived(message, silent);
				}
			}
		}

		public void onSystemMessage(final String message) {
			for (final ITeamCityIDEListener l : getListeners()) {
				l.onSystemMessage(message);
			}
		}
	};
	@NotNull
	public String getUserAgent() {
		try{
			// Produces a string of the form "<product name> <product version> (<os>; <ws>; <plugin
			// version>)", for example with "win32; win32" in the middle on Windows. If any step
			// throws, including when there is no product, the fallback "Eclipse SDK" is returned
			// and the exception is written to the debug log.
			IProduct product = Platform.getProduct();
			return String.format("%s %s (%s; %s; %s)",	product.getName(),
					Util.getBundleVersion(product.getDefiningBundle()),
					Platform.getOS(),
					Platform.getWS(),
					Util.getBundleVersion(Activator.getDefault().getBundle()));
		}catch(Exception e){
			final String message = "Eclipse SDK"; //$NON-NLS-1$
			Debug.getInstance().log("jetbrains.teamcity.core/debug/platform",e); //$NON-NLS-1$
			return message;
		}
	}
	
	@NotNull
	public Collection<String> getSamplePaths() {
		// Returns the stored list itself rather than a copy.
		return myActiveTeamcityResources;
	}
	
	public void setSamplePaths(@NotNull Collection<String> activeResources) {
		// The input is copied, so later changes to the caller's collection are not seen; a
		// snapshot update is scheduled afterwards.
		myActiveTeamcityResources = new ArrayList<String>(activeResources);
		Activator.getDefault().getSnapshot().scheduleUpdate();;
	}
	
	public boolean isUIVisible() {
		// Returns true at the first active listener; with no listeners registered the result is
		// false.
		for (ITeamCityIDEListener listener : getListeners()) {
			if (listener.isActive()) {
				return true;
			}
		}
		return false;
	}
}
