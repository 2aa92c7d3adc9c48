/*
 * Points Eclipse's proxy service at an HTTP proxy on proxy.invalid:3128 with localhost excluded,
 * then checks which ProxySettings EclipseIDESettings derives for a remote server URL and for a
 * localhost URL. The before-hook turns system proxies off so the manual settings apply, and the
 * after-hook disables the HTTP proxy data and proxies again so other tests connect directly.
 */
package jetbrains.teamcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jetbrains.buildServer.serverProxy.ProxySettings;
import jetbrains.teamcity.testing.IdeTestRunner;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** The connection takes Eclipse's proxy settings, and leaves the non-proxied hosts alone. */
@RunWith(IdeTestRunner.class)
public class ProxySettingsTest {
	private IProxyService myService;

	@Before
	public void setProxy() throws Exception {
		BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
		// The service comes from the OSGi context of this test's bundle, and the after-hook uses
		// the same reference to undo the settings.
		myService = context.getService(context.getServiceReference(IProxyService.class));
		IProxyData http = myService.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		http.setHost("proxy.invalid");
		http.setPort(3128);
		myService.setSystemProxiesEnabled(false);
		myService.setProxiesEnabled(true);
		myService.setProxyData(new IProxyData[] { http });
		myService.setNonProxiedHosts(new String[] { "localhost" });
	}

	@After
	public void clearProxy() throws Exception {
		IProxyData http = myService.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		http.disable();
		myService.setProxyData(new IProxyData[] { http });
		myService.setProxiesEnabled(false);
	}

	@Test
	public void serverIsReachedThroughTheProxy() {
		ProxySettings proxy = settings("http://teamcity.invalid:8111/").getProxySettings();
		assertTrue(proxy.useProxy());
		assertEquals("proxy.invalid", proxy.getHost());
		assertEquals(3128, proxy.getPort());
	}

	@Test
	public void nonProxiedHostGoesDirect() {
		ProxySettings proxy = settings("http://localhost:8111/").getProxySettings();
		// localhost is in the non-proxied list, so no host is given and the proxy is off.
		assertNull(proxy.getHost());
		assertFalse(proxy.useProxy());
	}

	private static EclipseIDESettings settings(String url) {
		Activator activator = Activator.getDefault();
		// Each call builds new settings from the activator's connection parameters and proxy
		// service, with fixed login values.
		return new EclipseIDESettings("admin", "admin", url, activator.getConnectionParams(), activator.getProxyService());
	}
}
