package org.garnetor.security;

/**
 * The outcome of an authentication: resultCode 0 for success, with the credentials gained.
 */
public class AuthResult {

    public int resultCode;

    public Credentials creds;
}
