/*
 * Adapts the Eclipse core net proxy service to the plug-in's own IProxyService and IProxyData
 * interfaces. The constructor looks the core service up through an OSGi ServiceTracker on this
 * plug-in's bundle context and fixes one delegate for the instance's lifetime: a
 * CoreProxyServiceAdapter if a service was found, otherwise a NullProxyService. Every public
 * method forwards to that delegate. The adapter skips hosts on the non-proxied list before asking
 * the core service and wraps non-null core proxy data in a CoreProxyDataAdapter.
 */
package jetbrains.teamcity.core.compatibility.net;

import java.net.URL;
import java.text.MessageFormat;

import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;

import org.eclipse.core.runtime.Assert;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class EclipseProxyService implements IProxyService {
	
	/**
	 * Read-only view that forwards each getter to a core proxy data object; the constructor
	 * asserts the delegate is not null.
	 */
	private static class CoreProxyDataAdapter implements IProxyData{
		private final org.eclipse.core.net.proxy.IProxyData myDelegate;
		/**
		 * @param delegate not null instance of IProxyData
		 */
		public CoreProxyDataAdapter(org.eclipse.core.net.proxy.IProxyData delegate){
			Assert.isNotNull(delegate);
			myDelegate = delegate;
		}
		public String getHost() {
			return myDelegate.getHost();
		}
		public String getPassword() {
			return myDelegate.getPassword();
		}
		public int getPort() {
			return myDelegate.getPort();
		}
		public String getUserId() {
			return myDelegate.getUserId();
		}
		public boolean isRequiresAuthentication() {
			return myDelegate.isRequiresAuthentication();
		}
		
	}
	
	private static class CoreProxyServiceAdapter implements IProxyService{

		private final org.eclipse.core.net.proxy.IProxyService myDelegate;
		CoreProxyServiceAdapter(org.eclipse.core.net.proxy.IProxyService delegate) {
			myDelegate = delegate;
		}

		public String[] getNonProxiedHosts() {
			return myDelegate.getNonProxiedHosts();
		}

		/**
		 * Returns null in two cases: the host is on the non-proxied list, which is logged to the
		 * platform debug channel, or the core service has no proxy data for that host and type.
		 */
		public IProxyData getProxyDataForHost(String host, String type) {
			if (!isBypass(host)){
				org.eclipse.core.net.proxy.IProxyData coreData = myDelegate.getProxyDataForHost(host, type);
				if (coreData != null){
					return new CoreProxyDataAdapter(coreData);
				}
			} else {
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", 
						MessageFormat.format("Host \"{0}\" does not respect a Proxy", 
						host));
			}
			return null;
		}

		private boolean isBypass(String host) {
			try {
				String askedHost = new URL(StringUtil.removeTailingSlash(host)).getHost();
				for (String bypassed : getNonProxiedHosts()) {
					if (StringUtil.removeTailingSlash(bypassed).equalsIgnoreCase(askedHost)){
						return true;
					}
				}
			} catch (Throwable t) {
				Debug.getInstance().log("jetbrains.teamcity.core/debug/platform", t);
				return false;
			}
			return false;
		}

		/**
		 * Any Throwable from the core call, not just exceptions, yields false;
		 * isSystemProxiesEnabled does the same, while isProxiesEnabled lets errors propagate.
		 */
		public boolean hasSystemProxies() {
			try {
				return myDelegate.hasSystemProxies();
			} catch (Throwable t) {
				return false;
			}
		}

		public boolean isProxiesEnabled() {
			return myDelegate.isProxiesEnabled();
		}

		public boolean isSystemProxiesEnabled() {
			try {
				return myDelegate.isSystemProxiesEnabled();
			} catch (Throwable t){
				return false;
			}
		}
		
	}
	
	private ServiceTracker myProxyTracker;
	private final IProxyService myService;
	
	/**
	 * getService returns one tracked core service or null, and that result alone decides the
	 * delegate used by every later call.
	 */
	public EclipseProxyService(){
		
		if (myProxyTracker == null){
			BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
			myProxyTracker = new ServiceTracker(bundleContext,
					org.eclipse.core.net.proxy.IProxyService.class.getName(), null);
			myProxyTracker.open();
		}
		
		org.eclipse.core.net.proxy.IProxyService coreService =
			(org.eclipse.core.net.proxy.IProxyService) myProxyTracker.getService();
		if (coreService != null) {
			myService = new CoreProxyServiceAdapter(coreService);
		} else { //Use fallback service;
			myService = new NullProxyService();
		}
	}
	
	public IProxyData getProxyDataForHost(String host, String proxyType) {
		return myService.getProxyDataForHost(host, proxyType);
	}

	public boolean hasSystemProxies() {
		return myService.hasSystemProxies();
	}

	public boolean isProxiesEnabled() {
		return myService.isProxiesEnabled();
	}

	public boolean isSystemProxiesEnabled() {
		return myService.isSystemProxiesEnabled();
	}

}
