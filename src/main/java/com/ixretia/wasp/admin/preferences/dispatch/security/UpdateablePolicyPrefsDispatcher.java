/*
 * Converts between the security module's UpdateablePolicy configuration and UpdateablePolicyPrefs.
 * As a PropertiesFactory it lets PropertiesPrefs.toConfigProperties create Property objects
 * through the policy's own newProperty. Writing sets the provider class, then replaces the whole
 * property array from the preferences' map.
 */
package com.ixretia.wasp.admin.preferences.dispatch.security;

import com.ixretia.wasp.admin.preferences.PropertiesPrefs;
import com.ixretia.wasp.admin.preferences.security.UpdateablePolicyPrefs;

import java.util.Map;

import org.garnetor.wasp.config.Property;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.AdminServiceException;

/**
 * Dispatcher of UpdateablePolicy security preferences.
 */

public class UpdateablePolicyPrefsDispatcher implements PropertiesFactory {

  /**
   * conf must be an UpdateablePolicy; any other type fails the cast with a ClassCastException.
   */
  public Property createProperty(Object conf, String name, String value) {
    Property result = ((SecurityModuleConfig.UpdateablePolicy) conf).newProperty();
    result.setName(name);
    result.setValue(value);
    return(result);
  }

  public Property[] getProperties(Object conf) {
    return(((SecurityModuleConfig.UpdateablePolicy) conf).getProperties());
  }

  public UpdateablePolicyPrefs getServerPreferences(SecurityModuleConfig.UpdateablePolicy conf) throws AdminServiceException {
    return(new UpdateablePolicyPrefs(conf));
  }

  public void setServerPreferences(SecurityModuleConfig.UpdateablePolicy conf, UpdateablePolicyPrefs what) throws AdminServiceException {
    conf.setProviderClass(what.getProviderClass());
    Map prop = what.getPropertiesMap();
    // Passing this and conf lets the helper call createProperty and getProperties back for the
    // policy.
    conf.setProperties((Property[]) PropertiesPrefs.toConfigProperties(this, conf, prop));
  }
}
