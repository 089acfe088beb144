package org.garnetor.wasp.server;

import org.garnetor.config.Configurable;

/**
 * Hands the server's requests to the service instances through their bindings, both taken from
 * config entries of the deployed packages.
 */
public interface Dispatcher {

    void addServiceInstance(Configurable config);

    void removeServiceInstance(String name);

    void addServiceBinding(Configurable config);

    void removeServiceBinding(String name);
}
