package org.garnetor.wasp.config;

/**
 * Class space settings of the main configuration: the space that holds the runtime and the
 * default parent of the services' spaces.
 */
public interface ClassSpaceHelperConfig {

    String getWaspClassSpace();

    String getServiceDefaultParentClassSpace();
}
