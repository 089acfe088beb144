/*
 * Specializes the HTTP dispatcher for the Https and HttpsClient transports, swapping in the HTTPS
 * client config and HttpsPrefs while inheriting setTransportPrefs.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.HttpsPrefs;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

public class HttpsPrefsDispatcher extends HttpPrefsDispatcher {
  public HttpsPrefsDispatcher() { }
  public HttpsPrefsDispatcher(ConfigurationHelper confHelper) {
    super(confHelper);
  }

  /**
   * The inherited setTransportPrefs calls this, so HTTPS edits land in the HTTPS client config;
   * that method casts to HttpPrefs, so the HttpsPrefs it receives must be assignable to it.
   */
  protected TransportConfig getConfiguration() {
    return confHelper.getHttpsClientConfig();
  }

  public boolean handlesTransport(TransportConfig config) {
    if (!"com.garnetor.transport.https.Https".equals(config.getClassName()) &&
        !"com.garnetor.transport.https.client.HttpsClient".equals(config.getClassName())) return false;
    else return true;
  }

  public TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) throws PreferencesException {
    // As in the parent, conf is ignored and the HTTPS client config is always read.
    HttpsPrefs https = new HttpsPrefs((httpsPrefsDispatcherClass == null ? (httpsPrefsDispatcherClass = loadClass("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.HttpsPrefsDispatcher")) : httpsPrefsDispatcherClass).getName(), confHelper.getHttpsClientConfig());
    TaggedStructure result = https.toTaggedStructure(prefs);
    return result;
  }

  public void setTransPrefs(TaggedStructure prefs) throws AdminServiceException {
    HttpsPrefs https = new HttpsPrefs(prefs);
    setTransportPrefs(https);
  }
  
/**
 * Kept apart from the parent's cached class so this dispatcher reports its own class name.
 */
static Class httpsPrefsDispatcherClass;

static Class loadClass(String className) {
    try {
	return Class.forName(className);
    } catch(ClassNotFoundException notFound) {
	throw new NoClassDefFoundError(notFound.getMessage()); 
    }
}
}
