package com.ixretia.wasp.dd;

/**
 * A namespace alias used in a descriptor is not declared.
 */
public class NoNamespaceDefinedException extends Exception {

    public NoNamespaceDefinedException(String message) {
        super(message);
    }
}
