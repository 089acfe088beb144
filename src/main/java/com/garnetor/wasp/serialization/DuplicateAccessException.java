package com.garnetor.wasp.serialization;

/**
 * Thrown when one member name of a class is reachable through two accessors.
 */
public class DuplicateAccessException extends Exception {
    public DuplicateAccessException(String message) {
        super(message);
    }
}
