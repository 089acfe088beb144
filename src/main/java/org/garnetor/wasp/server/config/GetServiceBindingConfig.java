package org.garnetor.wasp.server.config;

/**
 * A GetServiceBinding entry: the binding of an endpoint for HTTP GET requests.
 */
public interface GetServiceBindingConfig extends ServiceBindingConfig {
}
