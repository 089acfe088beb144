package org.garnetor.security;

/**
 * The security context of a call has expired; the call may be repeated once with a new one.
 */
public class ContextExpiredException extends SecurityException {

    public ContextExpiredException(String msg) {
        super(msg);
    }
}
