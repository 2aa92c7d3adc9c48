/*
 * Implements IProxyService as a no-op: every query returns null or false, and every setter and
 * listener method does nothing. EclipseProxyService uses it as its delegate when no core proxy
 * service is found, so callers see proxies as disabled and get null proxy data for any host.
 */
package jetbrains.teamcity.core.compatibility.net;

import org.eclipse.core.runtime.CoreException;

/**
 * Dummy proxy service.
 * All methods do nothing and return <code>null</code> or <code>false</code>.
 * 
 */
@SuppressWarnings("unused")
public class NullProxyService implements IProxyService {

	public void addProxyChangeListener(IProxyChangeListener listener) {
	}

	/**
	 * Returns null rather than an empty array, so callers iterating the result must check for
	 * null.
	 */
	public String[] getNonProxiedHosts() {
		return null;
	}

	public IProxyData[] getProxyData() {
		return null;
	}

	public IProxyData getProxyData(String type) {
		return null;
	}

	public IProxyData[] getProxyDataForHost(String host) {
		return null;
	}

	public IProxyData getProxyDataForHost(String host, String proxyType) {
		return null;
	}

	public boolean hasSystemProxies() {
		return false;
	}

	public boolean isProxiesEnabled() {
		return false;
	}

	public boolean isSystemProxiesEnabled() {
		return false;
	}

	public void removeProxyChangeListener(IProxyChangeListener listener) {
	}

	public void setNonProxiedHosts(String[] nonProxiedHosts)
			throws CoreException {
	}

	public void setProxiesEnabled(boolean enabled) {
	}

	public void setProxyData(IProxyData[] proxyData) throws CoreException {
	}

	public void setSystemProxiesEnabled(boolean enabled) {
	}

}
