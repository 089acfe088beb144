package org.garnetor.security.server;

import com.ixretia.wasp.admin.security.DefaultSecurityInfoImpl;

import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.providers.HttpBasicProvider;

/**
 * The server's security context: the caller of the request that the current thread serves, and
 * the security settings of the running endpoints, kept in each endpoint's context data.
 */
public class Current {

    /**
     * The WWW-Authenticate header of a refused request.
     */
    public static final String AUTHENTICATE_HEADER = "Basic realm=\"WASP\"";

    private static final String ACCEPTING_PROVIDERS = "AcceptingSecurityProviders";

    private static final String INITIATING_PROVIDER = "InitiatingSecurityProvider";

    private static final String CREDENTIALS = "Credentials";

    private static final Current instance = new Current();

    private final ThreadLocal received = new ThreadLocal();

    private final ThreadLocal endpointData = new ThreadLocal();

    public static Current getInstance() {
        return instance;
    }

    /**
     * Authenticates the caller of a request to the endpoint (its path) from the request's
     * Authorization header (null if none), by the providers that the endpoint accepts. Where it
     * accepts HttpBasic, a wrong user or password refuses the call; without the header, or where
     * it accepts no provider, the caller is anonymous.
     */
    public void acceptRequest(String endpointPath, Map contextData, String authorization) throws SecurityException {
        received.set(null);
        endpointData.set(contextData);
        String[] accepting = contextData == null ? null : (String[]) contextData.get(ACCEPTING_PROVIDERS);
        if (accepting == null) {
            accepting = new DefaultSecurityInfoImpl().getAcceptingSPForEndpoint(endpointPath);
        }
        if (authorization != null && Arrays.asList(accepting).contains(HttpBasicProvider.NAME)) {
            ReceivedCredentials creds = HttpBasicProvider.accept(authorization);
            if (creds == null) {
                throw new SecurityException("Authentication failed at " + endpointPath);
            }
            received.set(creds);
        }
    }

    /**
     * Forgets the caller and the endpoint when the request is done.
     */
    public void endRequest() {
        received.set(null);
        endpointData.set(null);
    }

    /**
     * The credentials of the caller of the current request, null if it is anonymous.
     */
    public ReceivedCredentials getReceivedCredentials() {
        return (ReceivedCredentials) received.get();
    }

    /**
     * The authenticator of the provider, checking against the user store.
     */
    public PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException {
        if (!HttpBasicProvider.NAME.equals(provider)) {
            throw new NoSuchProviderException("No security provider " + provider + " is installed");
        }
        return HttpBasicProvider.SERVER_AUTHENTICATOR;
    }

    /**
     * Sets the providers that the running endpoint (its context data) accepts, in place of those
     * of its configuration; null accepts none.
     */
    public void setCurrentAcceptingProviders(String[] providers, Map contextData) throws NoSuchProviderException {
        contextData.put(ACCEPTING_PROVIDERS, providers == null ? new String[0] : providers);
    }

    /**
     * Sets the provider with which the running endpoint makes its own calls.
     */
    public void setCurrentInitiatingProvider(String provider, Map contextData) throws NoSuchProviderException {
        contextData.put(INITIATING_PROVIDER, provider);
    }

    /**
     * Sets the credentials with which the running endpoint makes its own calls.
     */
    public void setCredentials(Credentials[] creds, Map contextData) {
        contextData.put(CREDENTIALS, creds);
    }

    public void resetCredentials(Map contextData) {
        contextData.remove(CREDENTIALS);
    }

    /**
     * The credentials with which the endpoint whose request the current thread serves makes its
     * own calls, null if none.
     */
    public Credentials[] getCredentials() {
        Map contextData = (Map) endpointData.get();
        return contextData == null ? null : (Credentials[]) contextData.get(CREDENTIALS);
    }
}
