package com.ixretia.wasp.dd;

/**
 * A value does not have the form of a qualified name.
 */
public class BadQNameFormatException extends Exception {

    public BadQNameFormatException(String message) {
        super(message);
    }
}
