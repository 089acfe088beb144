package org.garnetor.wasp;

import org.garnetor.config.Configurable;

/**
 * The port type mappings of the deployed packages, by the name of their config entries.
 */
public interface PortTypeMappingRegistry {

    void addPortTypeMappingRegistryConfig(Configurable config);

    void removePortTypeMappingRegistryConfig(String name);
}
