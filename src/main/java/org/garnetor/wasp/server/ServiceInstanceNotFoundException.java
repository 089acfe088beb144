package org.garnetor.wasp.server;

/**
 * No service instance has the name.
 */
public class ServiceInstanceNotFoundException extends Exception {

    public ServiceInstanceNotFoundException(String message) {
        super(message);
    }
}
