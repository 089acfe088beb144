/*
 * Converts between the security module's AccessController configuration and AccessControllerPrefs.
 * As a PropertiesFactory it lets PropertiesPrefs.toConfigProperties build Property objects through
 * the AccessController's own newProperty. Writing replaces the provider class and the whole
 * property array from the preferences' map.
 */
package com.ixretia.wasp.admin.preferences.dispatch.security;

import com.ixretia.wasp.admin.preferences.PropertiesPrefs;
import com.ixretia.wasp.admin.preferences.security.AccessControllerPrefs;

import java.util.Map;

import org.garnetor.wasp.config.Property;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.AdminServiceException;

/**
 * Dispatcher of AccessController security preferences.
 */

public class AccessControllerPrefsDispatcher implements PropertiesFactory {

  /**
   * conf must be an AccessController; any other type fails the cast with a ClassCastException.
   */
  public Property createProperty(Object conf, String name, String value) {
    Property result = ((SecurityModuleConfig.AccessController) conf).newProperty();
    result.setName(name);
    result.setValue(value);
    return(result);
  }

  public Property[] getProperties(Object conf) {
    return(((SecurityModuleConfig.AccessController) conf).getProperties());
  }

  public AccessControllerPrefs getServerPreferences(SecurityModuleConfig.AccessController conf) throws AdminServiceException {
    return(new AccessControllerPrefs(conf));
  }

  public void setServerPreferences(SecurityModuleConfig.AccessController conf, AccessControllerPrefs what) throws AdminServiceException {
    conf.setProviderClass(what.getProviderClass());
    Map prop = what.getPropertiesMap();
    // Passing this and conf lets the helper call createProperty and getProperties back for this
    // configuration type.
    conf.setProperties((Property[]) PropertiesPrefs.toConfigProperties(this, conf, prop));
  }
}
