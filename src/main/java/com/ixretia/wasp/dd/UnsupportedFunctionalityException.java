package com.ixretia.wasp.dd;

/**
 * A descriptor uses a part the server configuration cannot express.
 */
public class UnsupportedFunctionalityException extends RuntimeException {

    public UnsupportedFunctionalityException(String message) {
        super(message);
    }
}
