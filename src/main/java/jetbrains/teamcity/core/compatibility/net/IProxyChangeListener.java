package jetbrains.teamcity.core.compatibility.net;

/**
 * NullProxyService accepts listeners but never calls them.
 */
public interface IProxyChangeListener {

	/**
	 * Sent when the proxy information changes.
	 * 
	 * @param event
	 *            Event describing the proxy information change.
	 */
	public abstract void proxyInfoChanged(IProxyChangeEvent event);

}
