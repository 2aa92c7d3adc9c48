/*
 * Runs the plug-in's life cycle and holds its shared services. start builds the EclipseIDE and its
 * server snapshot from remembered or default settings, may schedule a login, and adds a status
 * widget to each workbench window. stop disposes what start or the lazy getters created. The
 * dispatcher, remote-run provider and form toolkit are created on first request. Login credentials
 * and the list of recent servers live in the preference store, with the password in secure
 * storage.
 */
package jetbrains.teamcity;

import java.io.IOException;
import java.util.ArrayList;

import jetbrains.teamcity.core.TeamCitySnapshot4Eclipse;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.compatibility.ServiceFactory;
import jetbrains.teamcity.core.compatibility.net.IProxyService;
import jetbrains.teamcity.core.compatibility.net.NullProxyService;
import jetbrains.teamcity.core.jobs.LoginJob;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.ui.StatusWidget;
import jetbrains.teamcity.vcs.TCWorkspaceRemoteRunProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/** How the connection to the server is kept. */
	public interface IConnectionParams {
		/** @return the time between two summary updates, in milliseconds */
		int getUpdateInterval();

		/**
		 * When true and remembered credentials exist, start schedules a login at once.
		 */
		boolean isRestoreConnection();
	}

	public static final IProxyService NULL_PROXY_SERVICE = new NullProxyService();

	/**
	 * LOGIN_PASSWORD is used as a key in both the preference store and the secure-storage node.
	 */
	private static final String PLUGIN_ID = "jetbrains.teamcity.core"; //$NON-NLS-1$
	private static final String LOGIN_URL = "jetbrains.teamcity.login.url"; //$NON-NLS-1$
	private static final String LOGIN_USER = "jetbrains.teamcity.login.userName"; //$NON-NLS-1$
	private static final String LOGIN_PASSWORD = "jetbrains.teamcity.login.password"; //$NON-NLS-1$

	/**
	 * Set at the start of start and cleared in stop, so getDefault returns null outside that span.
	 */
	private static Activator plugin;
	private static final ListenerList<IPropertyChangeListener> ourPropertyChangeListeners = new ListenerList<IPropertyChangeListener>();

	private EclipseIDE myIDE;
	private TeamCitySnapshot4Eclipse mySnapshot;
	private FormToolkit myFormToolkit;
	private NotificationDispatcher myNotificationDispatcher;
	private TCWorkspaceRemoteRunProvider myProvider;

	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Null when no server URL was remembered or secure storage could not be read.
		EclipseIDESettings settings = loadLoginSettings();
		myIDE = new EclipseIDE();
		// Without remembered settings, the fallback uses the OS user name and url.0, the most
		// recently used server written by setLastLoggedServer, with no password.
		mySnapshot = new TeamCitySnapshot4Eclipse(myIDE, settings != null ? settings
				: new EclipseIDESettings(System.getProperty("user.name"), "", getPreferenceStore().getString("url.0"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						getConnectionParams(), getProxyService()));
		// The IDE and the snapshot refer to each other, so the snapshot is handed back after both
		// exist.
		myIDE.setSnapshot(mySnapshot);
		if (settings != null && getConnectionParams().isRestoreConnection()) {
			new LoginJob(mySnapshot, null, settings, null).schedule();
		}
		if (PlatformUI.isWorkbenchRunning()) {
			startStatusWidgets(PlatformUI.getWorkbench());
		}
	}

	/** The build notifications pop up in every workbench window. */
	private void startStatusWidgets(final IWorkbench workbench) {
		// asyncExec defers the widget set-up to the display's UI thread, where SWT widgets must be
		// created, whatever thread start runs on.
		workbench.getDisplay().asyncExec(new Runnable() {
			public void run() {
				for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
					new StatusWidget().init(window);
				}
				// Windows opened later get a widget through this listener; the other events need
				// nothing.
				workbench.addWindowListener(new IWindowListener() {
					public void windowOpened(IWorkbenchWindow window) {
						new StatusWidget().init(window);
					}

					public void windowActivated(IWorkbenchWindow window) {
					}

					public void windowDeactivated(IWorkbenchWindow window) {
					}

					public void windowClosed(IWorkbenchWindow window) {
					}
				});
			}
		});
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The finally block clears the shared instance and stops the superclass even if a dispose
		// call throws.
		try {
			// The dispatcher is created lazily and may never exist, so it is disposed only when
			// present.
			if (myNotificationDispatcher != null) {
				myNotificationDispatcher.dispose();
			}
			myIDE.dispose();
			if (myFormToolkit != null) {
				myFormToolkit.dispose();
			}
		} finally {
			plugin = null;
			super.stop(context);
		}
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public EclipseIDE getIDE() {
		return myIDE;
	}

	public TeamCitySnapshot4Eclipse getSnapshot() {
		return mySnapshot;
	}

	/**
	 * Synchronized so concurrent first calls create only one dispatcher, which stop later
	 * disposes.
	 */
	public synchronized NotificationDispatcher getNotificationDispatcher() {
		if (myNotificationDispatcher == null) {
			myNotificationDispatcher = new NotificationDispatcher();
		}
		return myNotificationDispatcher;
	}

	/**
	 * @return the remote-run providers of the plug-in's extension point, gathered; the caller holds a reference
	 *         (TCWorkspaceRemoteRunProvider.release)
	 */
	public synchronized TCWorkspaceRemoteRunProvider getProvider() {
		// A disposed provider is replaced by a fresh one gathered again from the extension point.
		// Every call adds a reference, including the one that creates it.
		if (myProvider == null || myProvider.isDisposed()) {
			ArrayList<IRemoteRunProvider> providers = new ArrayList<IRemoteRunProvider>();
			for (Object provider : Util.loadExtension(PLUGIN_ID + ".remoteRunProvider", "class")) { //$NON-NLS-1$ //$NON-NLS-2$
				providers.add((IRemoteRunProvider) provider);
			}
			myProvider = new TCWorkspaceRemoteRunProvider(providers);
		}
		myProvider.addRef();
		return myProvider;
	}

	public IConnectionParams getConnectionParams() {
		final IPreferenceStore store = getPreferenceStore();
		// The returned object reads the store on each call, so preference changes apply without
		// asking again.
		return new IConnectionParams() {
			public int getUpdateInterval() {
				// The preference is in seconds: a stored 60 gives 60000 ms.
				return store.getInt(Constants.Preferences.UPDATE_INTERVAL) * 1000;
			}

			public boolean isRestoreConnection() {
				return store.getBoolean(Constants.Preferences.RESTORE_COMMECTION);
			}
		};
	}

	public IProxyService getProxyService() {
		return ServiceFactory.getService(IProxyService.class);
	}

	/** @return the credentials remembered for logging in on start-up, or null */
	public EclipseIDESettings loadLoginSettings() {
		IPreferenceStore store = getPreferenceStore();
		// The URL key marks whether credentials were saved, because saveLoginSettings(null) resets
		// it.
		if (!store.contains(LOGIN_URL)) {
			return null;
		}
		String password;
		try {
			password = SecurePreferencesFactory.getDefault().node(PLUGIN_ID).get(LOGIN_PASSWORD, ""); //$NON-NLS-1$
		} catch (StorageException e) {
			getLog().log(Util.createStatus(IStatus.WARNING, e));
			return null;
		}
		return new EclipseIDESettings(store.getString(LOGIN_USER), password,
				store.getString(LOGIN_URL), getConnectionParams(), getProxyService());
	}

	/**
	 * Remembers the credentials for logging in on start-up, the password in the platform's secure storage; null
	 * forgets them.
	 */
	public void saveLoginSettings(EclipseIDESettings settings) {
		IPreferenceStore store = getPreferenceStore();
		ISecurePreferences secure = SecurePreferencesFactory.getDefault().node(PLUGIN_ID);
		if (settings == null) {
			store.setToDefault(LOGIN_URL);
			store.setToDefault(LOGIN_USER);
			store.setToDefault(LOGIN_PASSWORD);
			secure.remove(LOGIN_PASSWORD);
		} else {
			store.setValue(LOGIN_URL, settings.getServerUrl());
			store.setValue(LOGIN_USER, settings.getLogin());
			// Clears any password left in the plain preference store, so only secure storage holds
			// it; the final true asks secure storage to encrypt the value.
			store.setToDefault(LOGIN_PASSWORD);
			try {
				secure.put(LOGIN_PASSWORD, new String(settings.getPassword()), true);
			} catch (StorageException e) {
				getLog().log(Util.createStatus(IStatus.ERROR, e));
			}
		}
		try {
			// Flushed on both branches, so a removal is persisted as well as a new password.
			secure.flush();
		} catch (IOException e) {
			getLog().log(Util.createStatus(IStatus.ERROR, e));
		}
	}

	/** Puts the server first in the list of recently used ones (url.N, userName.N). */
	public void setLastLoggedServer(EclipseIDESettings settings) {
		IPreferenceStore store = getPreferenceStore();
		ArrayList<String[]> recent = new ArrayList<String[]>();
		// The current server goes first. Stored entries with another URL follow in their old
		// order, so a duplicate of the current URL is dropped.
		recent.add(new String[] { settings.getServerUrl(), settings.getLogin() });
		for (int i = 0; i < 5; i++) {
			if (store.contains("url." + i) && !settings.getServerUrl().equals(store.getString("url." + i))) { //$NON-NLS-1$ //$NON-NLS-2$
				recent.add(new String[] { store.getString("url." + i), store.getString("userName." + i) }); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// At most five are written. Example: stored A, B and logging into B gives url.0=B,
		// url.1=A. With five stored and a new server, the oldest falls off.
		for (int i = 0; i < recent.size() && i < 5; i++) {
			store.setValue("url." + i, recent.get(i)[0]); //$NON-NLS-1$
			store.setValue("userName." + i, recent.get(i)[1]); //$NON-NLS-1$
		}
	}

	/**
	 * The toolkit is bound to the display of the first caller; later display arguments are
	 * ignored.
	 */
	public synchronized FormToolkit getFormToolkit(Display display) {
		if (myFormToolkit == null) {
			myFormToolkit = new FormToolkit(display);
		}
		return myFormToolkit;
	}

	/**
	 * Static, so listeners can register before start or without an instance, and stop does not
	 * clear them.
	 */
	public static void addPropertyChangeListener(IPropertyChangeListener listener) {
		ourPropertyChangeListeners.add(listener);
	}

	public static void removePropertyChangeListener(IPropertyChangeListener listener) {
		ourPropertyChangeListeners.remove(listener);
	}

	/** Tells the plug-in's property change listeners of a change outside the preferences. */
	public static void broadcastPropertyChange(PropertyChangeEvent event) {
		for (IPropertyChangeListener listener : ourPropertyChangeListeners) {
			listener.propertyChange(event);
		}
	}
}
