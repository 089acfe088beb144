package org.garnetor.security;

import javax.security.auth.Subject;

/**
 * The proof of a principal's identity that a security provider gives on authentication and that
 * a client passes with its calls.
 */
public interface Credentials {

    /**
     * The authenticated subject: its principals name the caller.
     */
    Subject getSubject();
}
