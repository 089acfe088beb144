package org.garnetor.security.client;

import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.providers.HttpBasicProvider;
import org.garnetor.security.spi.ClientSecurityProvider;

/**
 * The client's security context: the credentials that the calls of the current thread (and the
 * threads it starts) pass, and the security providers by name. "HttpBasic" is the provider
 * installed, and the default one.
 */
public class Current {

    private static final Current instance = new Current();

    private final InheritableThreadLocal credentials = new InheritableThreadLocal();

    private final Map providers = new HashMap();

    private Current() {
        providers.put(HttpBasicProvider.NAME, new HttpBasicProvider());
    }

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
     * The value of the Authorization header of a request: from the stub's credentials if it has
     * any, else from this thread's, else from those of the server endpoint whose request this
     * thread answers; null when none is an HTTP Basic one.
     */
    public String getAuthorization(Credentials[] stubCredentials) {
        Credentials[] creds = stubCredentials != null ? stubCredentials : (Credentials[]) credentials.get();
        if (creds == null) {
            creds = org.garnetor.security.server.Current.getInstance().getCredentials();
        }
        for (int i = 0; creds != null && i < creds.length; i++) {
            String authorization = HttpBasicProvider.toAuthorization(creds[i]);
            if (authorization != null) {
                return authorization;
            }
        }
        return null;
    }

    /**
     * The authenticator of the default provider.
     */
    public PrincipalAuthenticator getAuthenticator() throws NoSuchProviderException {
        return getAuthenticator(getCurrentProvider());
    }

    public PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException {
        getProvider(provider);
        return HttpBasicProvider.CLIENT_AUTHENTICATOR;
    }

    public ClientSecurityProvider getProvider(String provider) throws NoSuchProviderException {
        ClientSecurityProvider found = (ClientSecurityProvider) providers.get(provider);
        if (found == null) {
            throw new NoSuchProviderException("No security provider " + provider + " is installed");
        }
        return found;
    }

    /**
     * The name of the default provider.
     */
    public String getCurrentProvider() {
        return HttpBasicProvider.NAME;
    }
}
