package org.garnetor.wasp;

/**
 * No handler is registered for the protocol asked for.
 */
public class UnknownProtocolException extends Exception {

    public UnknownProtocolException() {
        super();
    }
}
