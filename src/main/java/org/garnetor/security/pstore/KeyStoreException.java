/*
 * Checked exception for a failed key store operation; the two-argument form keeps the cause.
 */
package org.garnetor.security.pstore;

/**
 * A key store operation failed.
 */
public class KeyStoreException extends Exception {

    public KeyStoreException(String msg) {
        super(msg);
    }

    public KeyStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
