/*
 * Converts between a security module PropertySerializer configuration and PropertySerializerPrefs.
 * As a PropertiesFactory it supplies Property objects made by the serializer's own newProperty to
 * PropertiesPrefs.toConfigProperties. PStoreInitParamsPrefsDispatcher calls setServerPreferences
 * once for each serializer entry.
 */
package com.ixretia.wasp.admin.preferences.dispatch.security;

import com.ixretia.wasp.admin.preferences.PropertiesPrefs;
import com.ixretia.wasp.admin.preferences.security.PropertySerializerPrefs;

import java.util.Map;

import org.garnetor.wasp.config.Property;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.AdminServiceException;

/**
 * Dispatcher of PropertySerializer security preferences.
 */

public class PropertySerializerPrefsDispatcher implements PropertiesFactory {

  /**
   * conf must be a PropertySerializer; any other type fails the cast.
   */
  public Property createProperty(Object conf, String name, String value) {
    Property result = ((SecurityModuleConfig.PropertySerializer) conf).newProperty();
    result.setName(name);
    result.setValue(value);
    return(result);
  }

  public Property[] getProperties(Object conf) {
    return(((SecurityModuleConfig.PropertySerializer) conf).getProperties());
  }

  public PropertySerializerPrefs getServerPreferences(SecurityModuleConfig.PropertySerializer conf) throws AdminServiceException {
    return(new PropertySerializerPrefs(conf));
  }

  public void setServerPreferences(SecurityModuleConfig.PropertySerializer conf, PropertySerializerPrefs what) throws AdminServiceException {
    // The provider class is set first, then the property array is replaced as a whole from the
    // preferences' map.
    conf.setProviderClass(what.getProviderClass());

    Map prop = what.getPropertiesMap();

    conf.setProperties((Property[]) PropertiesPrefs.toConfigProperties(this, conf, prop));
  }
}
