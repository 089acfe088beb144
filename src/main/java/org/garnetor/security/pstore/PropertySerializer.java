package org.garnetor.security.pstore;

/**
 * Turns the value of a user property into bytes and back.
 */
public interface PropertySerializer {

    byte[] encode(Object value);

    Object decode(byte[] data);
}
