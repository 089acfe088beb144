package org.garnetor.security.server;

import org.garnetor.security.Credentials;

/**
 * The credentials that the caller of the current request proved.
 */
public interface ReceivedCredentials extends Credentials {
}
