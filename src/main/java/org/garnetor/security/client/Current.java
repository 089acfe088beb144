package org.garnetor.security.client;

import java.security.NoSuchProviderException;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.spi.ClientSecurityProvider;

/**
 * The client's security context: the credentials that the calls of the current thread (and the
 * threads it starts) pass, and the security providers by name. Stand-in as to providers: they
 * and their authenticators come with the security runtime, which the first commit does not hold,
 * so no provider is installed and every provider name is unknown.
 */
public class Current {

    private static final Current instance = new Current();

    private final InheritableThreadLocal credentials = new InheritableThreadLocal();

    public static Current getInstance() {
        return instance;
    }

    /**
     * Sets the credentials that the calls of this thread pass; null passes none.
     */
    public void setCredentials(Credentials[] creds) {
        credentials.set(creds);
    }

    public void resetCredentials() {
        credentials.set(null);
    }

    /**
     * The authenticator of the default provider.
     */
    public PrincipalAuthenticator getAuthenticator() throws NoSuchProviderException {
        return getAuthenticator(getCurrentProvider());
    }

    public PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException {
        throw new NoSuchProviderException("No security provider " + provider + " is installed");
    }

    public ClientSecurityProvider getProvider(String provider) throws NoSuchProviderException {
        throw new NoSuchProviderException("No security provider " + provider + " is installed");
    }

    /**
     * The name of the default provider: none is installed.
     */
    public String getCurrentProvider() {
        return null;
    }
}
