package org.garnetor.security.pstore;

/**
 * The password does not open the principal's store.
 */
public class BadPasswordException extends Exception {

    public BadPasswordException(String msg) {
        super(msg);
    }
}
