/*
 * Reads and writes HTTP client preferences for the Http and HttpClient transports.
 * createTransPrefs turns the helper's client config into a tagged structure through HttpPrefs.
 * setTransPrefs parses such a structure back and copies it into whatever config getConfiguration
 * returns.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.HttpPrefs;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.config.HttpClientConfig;
import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

public class HttpPrefsDispatcher extends ClientTransportSpecificPrefsDispatcher {
  public HttpPrefsDispatcher() { }
  public HttpPrefsDispatcher(ConfigurationHelper confHelper) {
    super(confHelper);
  }

  /**
   * HttpsPrefsDispatcher overrides this, which is how the inherited setTransportPrefs writes into
   * the HTTPS config instead.
   */
  protected TransportConfig getConfiguration() {
    return confHelper.getHttpClientConfig();
  }

  public void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException {
    HttpPrefs http = (HttpPrefs) tPrefs;
    HttpClientConfig conf = (HttpClientConfig) getConfiguration();
    // A null timeout or port leaves the current value in place; proxy host and non-proxy hosts are
    // passed on even when null.
    Integer tmp = http.getDefaultTimeout();
    if (tmp != null) conf.setDefaultTimeout(tmp);
    tmp = http.getProxyPort();
    if (tmp != null) conf.setProxyPort(tmp);
    String tmpS = http.getProxyHost();
    conf.setProxyHost(tmpS);
    tmpS = http.getNonProxyHosts();
    conf.setNonProxyHosts(tmpS);
  }

  public boolean handlesTransport(TransportConfig config) {
    if (!"com.garnetor.transport.http.Http".equals(config.getClassName()) &&
        !"com.garnetor.transport.http.client.HttpClient".equals(config.getClassName())) return false;
    else return true;
  }

  public TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) throws PreferencesException {
    // The conf argument is not read: the prefs always come from the HTTP client config, labelled
    // with this class's name.
    HttpPrefs http = new HttpPrefs((httpPrefsDispatcherClass == null ? (httpPrefsDispatcherClass = loadClass("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.HttpPrefsDispatcher")) : httpPrefsDispatcherClass).getName(), confHelper.getHttpClientConfig());
    TaggedStructure result = http.toTaggedStructure(prefs);
    return result;
  }

  public void setTransPrefs(TaggedStructure prefs) throws AdminServiceException {
    HttpPrefs http = new HttpPrefs(prefs);
    setTransportPrefs(http);
  }
  
static Class httpPrefsDispatcherClass;

/**
 * Callers store the result in the static field, so the lookup happens once; a missing class
 * surfaces as NoClassDefFoundError.
 */
static Class loadClass(String className) {
    try {
	return Class.forName(className);
    } catch(ClassNotFoundException notFound) {
	throw new NoClassDefFoundError(notFound.getMessage()); 
    }
}
}
