package org.garnetor.wasp.config;

/**
 * Told by the service manager when a service endpoint is created.
 */
public interface EndpointCreationListener {
}
