/*
 * Unchecked failure of a user store, carrying a message and possibly its cause.
 */
package org.garnetor.security.pstore;

/**
 * A user store operation failed.
 */
public class UserStoreException extends RuntimeException {

    public UserStoreException(String msg) {
        super(msg);
    }

    public UserStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
