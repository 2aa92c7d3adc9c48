/*
 * Holds the TeamCity connection settings: login, password, server URL, proxy settings and
 * connection parameters. The proxy settings are an inner adapter over an IProxyService that looks
 * up proxy data again on each call, keyed by the owning instance's current server URL. apply
 * copies another instance's values, including its adapter, which keeps reading that other
 * instance's URL. DEFAULT uses the OS user name, an empty password, a local URL, no proxy, and
 * connection parameters with a 10-second refresh interval and connection restore enabled.
 */
package jetbrains.teamcity;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import jetbrains.buildServer.IdeSettings;
import jetbrains.buildServer.serverProxy.ProxySettings;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.compatibility.net.IProxyData;
import jetbrains.teamcity.core.compatibility.net.IProxyService;

import org.eclipse.core.runtime.Assert;
import org.jetbrains.annotations.NotNull;

public class EclipseIDESettings implements IdeSettings {
  public static final boolean RESTORE_CONNECTION = true;
  public static final int DEFAULT_REFRESH_INTERVAL =  10 * 1000; //10 sec
  
  /**
   * Built with the private constructor, so it keeps the anonymous default connection parameters
   * declared below.
   */
  public static final EclipseIDESettings DEFAULT = new EclipseIDESettings(System.getProperty("user.name"), "", 
                          "http://localhost:8111/",  Activator.NULL_PROXY_SERVICE);
  
  private String myURL;
  private String myUserName;
  private char[] myPassword;
  /**
   * Only a placeholder; the constructor replaces it through setProxyService.
   */
  private ProxySettings myProxySetting = new ProxySettingAdapter(Activator.NULL_PROXY_SERVICE);
  /**
   * Used only by the private constructor; the public one overwrites it with the given parameters
   * without a null check.
   */
  private Activator.IConnectionParams myConnectionParams = new Activator.IConnectionParams() {

    public int getUpdateInterval() {
      return DEFAULT_REFRESH_INTERVAL;
    }

    public boolean isRestoreConnection() {
      return RESTORE_CONNECTION;
    }
    
  };

    

  private EclipseIDESettings(String userName, String password, String url, IProxyService proxyService) {    
    myUserName = userName;
    // A null password becomes an empty array, so getPassword never returns null for an instance
    // built here.
    myPassword = password != null ? password.toCharArray() : new char[0];
    myURL = url;
    // Must run after myURL is assigned: setProxyService calls getHost, which asserts the URL is
    // not null and parses it.
    setProxyService(proxyService);
  }
  
  public EclipseIDESettings(String userName, String password, String url, Activator.IConnectionParams connectionParams, IProxyService proxyService) {
    this(userName, password, url, proxyService);
    myConnectionParams = connectionParams;
  }

  public void apply(@NotNull EclipseIDESettings settings) {
    myUserName = settings.getLogin();
    // Both instances now share the same char array, since getPassword returns the field itself.
    myPassword = settings.getPassword();
    myURL = settings.getServerUrl();
    // The adapter is a non-static inner object of the other instance, so later proxy lookups use
    // that instance's server URL, not this one's.
    myProxySetting = settings.myProxySetting;
    myConnectionParams = settings.myConnectionParams;
  }

  private void setProxyService(final IProxyService proxyService) {
    // The adapter asserts a non-null service, so null is replaced by the null proxy service.
    myProxySetting = new ProxySettingAdapter(proxyService != null ? proxyService : Activator.NULL_PROXY_SERVICE);
    // The lookup happens right away, so a malformed server URL makes the constructor throw a
    // RuntimeException.
    String host = myProxySetting.getHost();
    // A proxy with no host is treated as no proxy at all.
    if (host == null) {
      myProxySetting = new ProxySettingAdapter(Activator.NULL_PROXY_SERVICE);
      Debug.getInstance().log( 
                              "jetbrains.teamcity.core/debug/platform",
                              "Undefined proxy host. Discard proxy for connection");
    } else 
      Debug.getInstance().log( 
                              "jetbrains.teamcity.core/debug/platform",
          MessageFormat.format("Proxy defined for \"{0}:{1}\"", host, String.valueOf(myProxySetting.getPort())));
  }
  /* (non-Javadoc)
   * @see jetbrains.buildServer.IdeSettings#getLogin()
   */
  public String getLogin() {
    return myUserName;
  }


  public boolean isFilterSummaryByCurrentProject() {
    // Both accessors delegate to the IDE object and need the activator to be running.
    return Activator.getDefault().getIDE().isFilterSummaryByCurrentProject();
  }


  public void setFilterSummaryByCurrentProject(boolean filterIt) {
    Activator.getDefault().getIDE().setFilterSummaryByCurrentProject(filterIt);
  }


  /* (non-Javadoc)
   * @see jetbrains.buildServer.IdeSettings#getPassword()
   */
  public char[] getPassword() {
    return myPassword;
  }

  /* (non-Javadoc)
   * @see jetbrains.buildServer.IdeSettings#getServerUrl()
   */
  public String getServerUrl() {
    return myURL;
  }

  /* (non-Javadoc)
   * @see jetbrains.buildServer.IdeSettings#getProxySettings()
   */
  public ProxySettings getProxySettings() {
    return myProxySetting;
  }
  
  /**
   * Stores no proxy values; each getter resolves proxy data for the current server URL on every
   * call.
   */
  private class ProxySettingAdapter implements ProxySettings {
    private final IProxyService myProxyService;

    public ProxySettingAdapter(IProxyService proxyService) {
      Assert.isNotNull(proxyService);
      myProxyService = proxyService;
    }

    public String getHost() {
      try {
        IProxyData proxyData = getProxyData(getServerUrl());
        return proxyData == null ? null : proxyData.getHost();
      } catch (MalformedURLException e) {
        // A malformed URL is rethrown unchecked, because the ProxySettings getters declare no
        // checked exception.
        throw new RuntimeException(e);
      }
    }

    public int getPort() {
      try {
        IProxyData proxyData = getProxyData(getServerUrl());
        // Returns -1 when no proxy applies to the URL.
        return proxyData == null ? -1 : proxyData.getPort();
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      } 
    }

    public String getUser() {
      try {
        IProxyData proxyData = getProxyData(getServerUrl());
        return proxyData == null ? null : proxyData.getUserId();
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      } 
    }

    public String getPassword() {
      try {
        IProxyData proxyData = getProxyData(getServerUrl());
        return proxyData == null ? null : proxyData.getPassword();
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      } 
    }

    public boolean useAuthentication() {
      try {
        IProxyData proxyData = getProxyData(getServerUrl());
        return proxyData == null ? false : proxyData.isRequiresAuthentication();
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
    }

    public boolean useProxy() {
      // True when manual proxies are enabled, or when system proxies are enabled and some exist.
      return myProxyService.isProxiesEnabled() || 
             ((myProxyService.isSystemProxiesEnabled() && myProxyService.hasSystemProxies()));
    }
 
    private IProxyData getProxyData(String urlStr) throws MalformedURLException {
      Assert.isNotNull(urlStr);
      String type = "<unknown>";  //$NON-NLS-1$
      URL url = new URL(urlStr);
      final String protocol = url.getProtocol();
      // String.valueOf turns a null protocol into "null", so the comparisons never throw.
      if ("HTTP".equalsIgnoreCase(String.valueOf(protocol))) //$NON-NLS-1$
        type = "HTTP"; //$NON-NLS-1$
      else
        if ("HTTPS".equalsIgnoreCase(String.valueOf(protocol))) //$NON-NLS-1$
          type = "HTTPS"; //$NON-NLS-1$
        else 
          if ("SOCKS".equalsIgnoreCase(String.valueOf(protocol))) //$NON-NLS-1$
            type = "SOCKS"; //$NON-NLS-1$
      // The full URL string is passed as the host argument, together with the derived type.
      return myProxyService.getProxyDataForHost(url.toString(), type);
    }
  } 


  public Activator.IConnectionParams getConnectionParams() {
    return myConnectionParams;
  }


}
