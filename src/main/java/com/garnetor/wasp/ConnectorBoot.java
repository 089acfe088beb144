/*
 * Boots a client connector. It registers itself as the Wasp initial reference, creates and
 * initializes the configurator class named by "wasp.configurator.class", then loads and
 * initializes a Connector from the "module"/"Connector" config, registering each of these.
 * shutdown looks both up by the same keys and destroys the configurator, then the connector.
 */
package com.garnetor.wasp;

import com.garnetor.wasp.client.Connector;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Wasp;

public class ConnectorBoot extends Wasp {

  public void boot( Map initialArguments, ClassLoader ifaceClassLoader, ClassLoader implClassLoader ) {
    // Every failure, including the missing configurator key, reaches the caller wrapped in
    // RuntimeWrappedException.
    try {
      InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.Wasp", this);
      String configuratorClass = (String) initialArguments.get("wasp.configurator.class");
      if (null == configuratorClass) {
        throw new RuntimeException("Configurator class is not specified");
      }
      // Loaded through the implementation loader and created with newInstance, so the class needs
      // an accessible no-argument constructor.
      Configurator configurator = (Configurator) Class.forName(configuratorClass, true, implClassLoader).newInstance();
      configurator.init(initialArguments);
      InitialReferencesRegistrar.addInitialReference("org.garnetor.config.Configurator", configurator);
      Configurable config = configurator.getConfigurable("module", "Connector");
      if (null == config) {
        throw new RuntimeException("Can't get config for module Connector");
      }
      Connector connector = new Connector();
      connector.load(config);
      connector.init();
      // The connector is registered only after load and init both succeed.
      InitialReferencesRegistrar.addInitialReference("com.garnetor.wasp.client.Connector", connector);
    } catch (Exception e) {
      throw new RuntimeWrappedException(e);
    }
  }

  public void shutdown() {
    Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    configurator.destroy();
    Connector connector = (Connector) Context.getInstance("com.garnetor.wasp.client.Connector");
    connector.destroy();
  }
}
