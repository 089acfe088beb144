/*
 * Writes PStoreInitParams preferences into configuration. Properties are rebuilt through
 * PropertiesPrefs.toConfigProperties with this object as the factory. Each property serializer in
 * the preferences is copied into a new serializer made by conf.newPropertySerializer, with the
 * nested PropertySerializerPrefsDispatcher filling it. Reading just wraps the configuration in
 * PStoreInitParamsPrefs.
 */
package com.ixretia.wasp.admin.preferences.dispatch.security;

import com.ixretia.wasp.admin.preferences.PropertiesPrefs;
import com.ixretia.wasp.admin.preferences.security.PStoreInitParamsPrefs;
import com.ixretia.wasp.admin.preferences.security.PropertySerializerPrefs;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.config.Property;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.AdminServiceException;

/**
 * Dispatcher of PStoreInitParams security preferences.
 */

public class PStoreInitParamsPrefsDispatcher implements PropertiesFactory {

  /**
   * Created once in the constructor and reused for every serializer entry on each write.
   */
  PropertySerializerPrefsDispatcher propSerDispatcher;

  public PStoreInitParamsPrefsDispatcher() {
    propSerDispatcher = new PropertySerializerPrefsDispatcher();
  }

  public Property createProperty(Object conf, String name, String value) {
    Property result = ((SecurityModuleConfig.PStoreInitParams) conf).newProperty();
    result.setName(name);
    result.setValue(value);
    return(result);
  }

  public Property[] getProperties(Object conf) {
    return(((SecurityModuleConfig.PStoreInitParams) conf).getProperties());
  }

  public PStoreInitParamsPrefs getServerPreferences(SecurityModuleConfig.PStoreInitParams conf) throws AdminServiceException {
    return(new PStoreInitParamsPrefs(conf));
  }

  public void setServerPreferences(SecurityModuleConfig.PStoreInitParams conf, PStoreInitParamsPrefs what) throws AdminServiceException {

    Map prop = what.getPropertiesMap();
    conf.setProperties((Property[]) PropertiesPrefs.toConfigProperties(this, conf, prop));

    List sersPrefs = what.getPropertySerializersList();
    Iterator it = sersPrefs.iterator();
    int i=0;
    // Sized from the list so the loop fills slots 0 to size-1 in iteration order; an empty list
    // gives an empty array and so clears all serializers.
    SecurityModuleConfig.PropertySerializer[] propSers = new SecurityModuleConfig.PropertySerializer[sersPrefs.size()];
    while (it.hasNext()) {
      PropertySerializerPrefs propSerPrefs = (PropertySerializerPrefs)it.next();
      // Each serializer comes from conf's own factory and is filled before being placed in the
      // array.
      SecurityModuleConfig.PropertySerializer propSer = conf.newPropertySerializer();
      propSerDispatcher.setServerPreferences(propSer, propSerPrefs);
      propSers[i++] = propSer;
    }
    // The whole serializer set is replaced in one call, after every entry is filled.
    conf.setPropertySerializers(propSers);
  }

}
