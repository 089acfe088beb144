package org.garnetor.wasp.server.config;

/**
 * A ServiceInstance entry: the class of the service object, in the class space of its package.
 */
public interface ServiceInstanceConfig {

    String getName();

    String getClassName();

    String getClassSpace();

    boolean isDisabled();
}
