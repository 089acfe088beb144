package org.garnetor.wasp;

/**
 * No instance is known under the name asked for.
 */
public class InstanceNotFoundException extends RuntimeException {

    public InstanceNotFoundException(String name) {
        super(name);
    }
}
