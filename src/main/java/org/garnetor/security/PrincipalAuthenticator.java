package org.garnetor.security;

/**
 * Authenticates a principal by name and password with one security provider.
 */
public interface PrincipalAuthenticator {

    AuthResult authenticate(String name, byte[] password);
}
