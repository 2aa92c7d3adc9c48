package jetbrains.teamcity.core.compatibility.net;

/**
 * Old and new host and proxy-data arrays let a listener compare settings before and after a
 * change.
 */
public interface IProxyChangeEvent {
	/**
	 * Change types are 1, 2 and 3; compare getChangeType for equality, because 3 has both lower
	 * bits set.
	 */
	public static final int NONPROXIED_HOSTS_CHANGED = 1;
	public static final int PROXY_DATA_CHANGED = 1 << 1;
	public static final int PROXY_SERVICE_ENABLEMENT_CHANGE = 3;

	public abstract int getChangeType();

	/**
	 * Returns an array of host names that should not be proxied before the
	 * modification.
	 * 
	 * @return Host names that should not be proxied.
	 */
	public abstract String[] getOldNonProxiedHosts();

	/**
	 * Returns an array of host names that should not be proxied after the
	 * modification.
	 * 
	 * @return Host names that should not be proxied.
	 */
	public abstract String[] getNonProxiedHosts();

	/**
	 * Returns an array of proxy information <code>IProxyData</code> before the
	 * modification.
	 * 
	 * @return <code>IProxyData</code>information
	 */
	public abstract IProxyData[] getOldProxyData();

	/**
	 * Returns an array of proxy information <code>IProxyData</code> after the
	 * modification.
	 * 
	 * @return <code>IProxyData</code>information
	 */
	public abstract IProxyData[] getChangedProxyData();

}
