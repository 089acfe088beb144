package com.ixretia.wasp.admin.preferences.transport;

import org.garnetor.transport.config.HttpsClientConfig;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * HTTPS client transport properties.
 * 
 */
public class HttpsPrefs extends HttpPrefs {
    /**
     * Hides HttpPrefs.INV_VALUE_PREFIX; it reaches error messages only through the
     * getInvalidValuePrefix override below.
     */
    public static final String INV_VALUE_PREFIX = "Https client transport - ";

    public HttpsPrefs() {
        super();
    }
    
    /**
     * Constucts HTTPS client transport properties.
     * 
     * @param key               unique key of client transport
     * @param config            client transport configuration
     */
    public HttpsPrefs(String key, HttpsClientConfig config) throws PreferencesException {
        super(key, config);
    }
    
    /**
     * Constructs HTTPS client transport properties.
     * 
     * @param key               unique key of client transport
     * @param className         class name of client transport
     * @param classSpace        space of client transport
     * @param defaultTimeout    specifies default timeout
     * @param proxyHost         specifies host name of proxy server
     * @param proxyPort         specifies port of proxy server
     * @param nonProxyHosts     specifies list of hosts which shouldn't use proxy
     */
    public HttpsPrefs(String key, String className, String classSpace, Integer defaultTimeout, String proxyHost, Integer proxyPort, String nonProxyHosts) throws PreferencesException {
        super(key, className, classSpace, defaultTimeout, proxyHost, proxyPort, nonProxyHosts);
    }
    
    /**
     * Constructs HTTPS client transport properties.
     * 
     * @param prefs structure of stored values
     */
    public HttpsPrefs(TaggedStructure prefs) throws PreferencesException {
        super(prefs);
    }
    
    @Override
    public String toString() {
        // The output nests the HttpPrefs text, as in "Https[Http[...]]".
        return new StringBuffer().
                append("Https[").append(super.toString()).append("]").
                toString();
    }

    /**
     * Writes exactly the HttpPrefs tags; no HTTPS-only value is stored.
     */
    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        return super.toTaggedStructure(prefs);
    }

    /**
     * Checks already run inside the superclass constructors. This returns a constant, so the HTTPS
     * prefix is correct even then.
     */
    protected String getInvalidValuePrefix() {
        return INV_VALUE_PREFIX;
    }
}
