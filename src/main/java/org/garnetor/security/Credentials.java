package org.garnetor.security;

/**
 * The proof of a principal's identity that a security provider gives on authentication and that
 * a client passes with its calls.
 */
public interface Credentials {
}
