/*
 * Proxy settings queries answered by both the Eclipse-backed adapter and the no-op fallback.
 */
package jetbrains.teamcity.core.compatibility.net;

public interface IProxyService {

	public abstract boolean isProxiesEnabled();

	public abstract boolean isSystemProxiesEnabled();

	public abstract boolean hasSystemProxies();

	public abstract IProxyData getProxyDataForHost(String host, String proxyType);

}
