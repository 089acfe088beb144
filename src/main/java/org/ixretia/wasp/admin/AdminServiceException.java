package org.ixretia.wasp.admin;

/**
 * An administration call failed; the message tells why.
 */
public class AdminServiceException extends Exception {
    public AdminServiceException() {
    }

    public AdminServiceException(String msg) {
        super(msg);
    }

    public AdminServiceException(String msg, Throwable exception) {
        super(msg, exception);
    }
}
