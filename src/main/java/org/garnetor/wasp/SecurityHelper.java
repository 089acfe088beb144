package org.garnetor.wasp;

import com.ixretia.wasp.admin.security.DefaultSecurityInfo;

import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;

/**
 * Asks a server what its endpoints require of their callers.
 */
public class SecurityHelper {

    /**
     * The names of the security providers that the endpoint (its path on the server) accepts,
     * asked of the DefaultSecurityInfo service at the URL.
     */
    public static String[] getAnRequirementsForEndpoint(String securityInfoURL, String endpointPath)
            throws WebServiceLookupException {
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        DefaultSecurityInfo info = (DefaultSecurityInfo) lookup.lookup(securityInfoURL, DefaultSecurityInfo.class);
        return info.getAcceptingSPForEndpoint(endpointPath);
    }
}
