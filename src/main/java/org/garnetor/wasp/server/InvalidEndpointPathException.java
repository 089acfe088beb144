package org.garnetor.wasp.server;

/**
 * No service endpoint has the path.
 */
public class InvalidEndpointPathException extends Exception {

    public InvalidEndpointPathException(String message) {
        super(message);
    }
}
