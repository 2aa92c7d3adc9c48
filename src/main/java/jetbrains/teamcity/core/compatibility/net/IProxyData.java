package jetbrains.teamcity.core.compatibility.net;

/**
 * The type constants below are the values passed as the proxy type when asking for a host's data.
 */
public interface IProxyData {
	/**
	 * Proxy type for HTTP protocol.
	 */
	public static final String HTTP_PROXY_TYPE = "HTTP";//$NON-NLS-1$
	/**
	 * Proxy type for HTTPS protocol.
	 */
	public static final String HTTPS_PROXY_TYPE = "HTTPS";//$NON-NLS-1$
	/**
	 * Proxy type for SOCKS protocol.
	 */
	public static final String SOCKS_PROXY_TYPE = "SOCKS";//$NON-NLS-1$
	/**
	 * Proxy type unknown.
	 */
	public static final String PROXY_TYPE_UNKNOWN = "<unknown>";//$NON-NLS-1$

	public abstract String getHost();

	public abstract int getPort();

	public abstract String getUserId();

	public abstract String getPassword();

	public abstract boolean isRequiresAuthentication();

}
