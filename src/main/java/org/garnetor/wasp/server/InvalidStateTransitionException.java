package org.garnetor.wasp.server;

/**
 * A service instance can't go from its state into the one asked for.
 */
public class InvalidStateTransitionException extends Exception {

    public InvalidStateTransitionException(String message) {
        super(message);
    }
}
