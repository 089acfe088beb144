/*
 * Holds HTTP client transport settings (default timeout, proxy host and port, and hosts that skip
 * the proxy) and validates them whenever they enter the object. Values come from a stored
 * TaggedStructure, from an HttpClientConfig, from explicit arguments or through setters, and every
 * path runs the same check methods. Their messages start with getInvalidValuePrefix, which lets a
 * subclass relabel them. toTaggedStructure writes the values back under the templates the reading
 * constructor uses, so a written structure can rebuild an equal object.
 */
package com.ixretia.wasp.admin.preferences.transport;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.utils.ComparsionHelper;

import org.garnetor.transport.config.HttpClientConfig;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * HTTP client transport properties.
 * 
 */
public class HttpPrefs extends ClientTransportPrefs {
    /**
     * These templates pair each stored key with its value type and label. The reading constructor
     * and toTaggedStructure share them, so a key must change on both sides together.
     */
    public static final TaggedValueTempl tvDEFAULT_TIMEOUT = new TaggedValueTempl("defaultTimeout", TaggedValue.INT, "Default Timeout", true);
    public static final TaggedValueTempl tvPROXY_HOST = new TaggedValueTempl("proxyHost", TaggedValue.STRING, "Proxy Host", true);
    public static final TaggedValueTempl tvPROXY_PORT = new TaggedValueTempl("proxyPort", TaggedValue.INT, "Proxy Port", true);
    public static final TaggedValueTempl tvNON_PROXY_HOSTS = new TaggedValueTempl("nonProxyHosts", TaggedValue.STRING, "Non Proxy Hosts", true);
    /**
     * Prepended by checkDefaultTimeout and checkPort to their messages through
     * getInvalidValuePrefix. HttpsPrefs declares its own constant and override.
     */
    public static final String INV_VALUE_PREFIX = "Http client transport - ";

    /**
     * The numeric settings are boxed so that null can stand for no value.
     */
    Integer defaultTimeout = null;
    String proxyHost;
    Integer proxyPort = null;
    String nonProxyHosts;

    public HttpPrefs() {
        super();
    }

    /**
     * Constructs HTTP client tranport properties.
     * 
     * @param prefs structure of stored values
     */
    public HttpPrefs(TaggedStructure prefs) throws PreferencesException {
        super(prefs);
        defaultTimeout = (Integer)prefs.readValue(tvDEFAULT_TIMEOUT);
        proxyHost = (String)prefs.readValue(tvPROXY_HOST);
        proxyPort = (Integer)prefs.readValue(tvPROXY_PORT);
        nonProxyHosts = (String)prefs.readValue(tvNON_PROXY_HOSTS);
        // Validation runs after the fields are assigned. A failure throws out of the constructor,
        // so no half-checked object is returned.
        checkAllValues(defaultTimeout, proxyHost, proxyPort, nonProxyHosts);
    }
    
    /**
     * Constucts HTTP client transport properties.
     * 
     * @param key               unique key of client transport
     * @param config            client transport configuration
     */
    public HttpPrefs(String key, HttpClientConfig config) throws PreferencesException {
        super(key, config);
        // Any exception from the getter or the boxing is swallowed and leaves this field null, so
        // one unreadable value does not stop the others from being read. The null then goes
        // through checkAllValues like any other value.
        try { defaultTimeout = new Integer(config.getDefaultTimeout()); } catch (Exception ex) {}
        proxyHost = config.getProxyHost();
        try { proxyPort = new Integer(config.getProxyPort()); } catch (Exception ex) {}
        nonProxyHosts = config.getNonProxyHosts();
        checkAllValues(defaultTimeout, proxyHost, proxyPort, nonProxyHosts);
    }
    
    /**
     * Constructs HTTP client transport properties.
     * 
     * @param key               unique key of client transport
     * @param className         class name of client transport
     * @param classSpace        space of client transport
     * @param defaultTimeout    specifies default timeout
     * @param proxyHost         specifies host name of proxy server
     * @param proxyPort         specifies port of proxy server
     * @param nonProxyHosts     specifies list of hosts which shouldn't use proxy
     */
    public HttpPrefs(String key, String className, String classSpace, Integer defaultTimeout, String proxyHost, Integer proxyPort, String nonProxyHosts) throws PreferencesException {
        super(key, "http", className, classSpace);
        // Here the arguments are checked before any field is set, and the transport name passed up
        // is fixed to http.
        checkAllValues(defaultTimeout, proxyHost, proxyPort, nonProxyHosts);
        this.defaultTimeout = defaultTimeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.nonProxyHosts = nonProxyHosts;
    }

    /**
     * Gets default timeout.
     */
    public Integer getDefaultTimeout() {
        return defaultTimeout;
    }

    /**
     * Sets default timeout.
     */
    public void setDefaultTimeout(Integer defaultTimeout) throws PreferencesException {
        // The check comes before the assignment, so a rejected value throws and keeps the previous
        // timeout. The other setters follow the same order.
        checkDefaultTimeout(defaultTimeout);
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Gets name of proxy host.
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Sets name of proxy host.
     */
    public void setProxyHost(String proxyHost) throws PreferencesException {
        checkProxyHost(proxyHost);
        this.proxyHost = proxyHost;
    }

    /**
     * Gets number of proxy port.
     */
    public Integer getProxyPort() {
        return proxyPort;
    }

     /**
     * Sets number of proxy port.
     */
    public void setProxyPort(Integer proxyPort) throws PreferencesException {
        checkPort(proxyPort);
        this.proxyPort = proxyPort;
    }

     /**
     * Gets list if hosts which shouldn't use proxy.
     */
   public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    /**
     * Sets list if hosts which shouldn't use proxy.
     */
    public void setNonProxyHosts(String nonProxyHosts) throws PreferencesException {
        checkNonProxyHosts(nonProxyHosts);
        this.nonProxyHosts = nonProxyHosts;
    }

    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        // The inherited values, including the client status entry, are written first. The
        // structure that super returns is the one filled and returned.
        prefs = super.toTaggedStructure(prefs);
        prefs.writeValue(tvDEFAULT_TIMEOUT, defaultTimeout);
        prefs.writeValue(tvPROXY_HOST, proxyHost);
        prefs.writeValue(tvPROXY_PORT, proxyPort);
        prefs.writeValue(tvNON_PROXY_HOSTS, nonProxyHosts);
        return prefs;
    }

    @Override
    public String toString() {
        return new StringBuffer().
                append("Http[").append(super.toString()).
                append(" tout:").append(defaultTimeout).
                append(" proxyP:").append(proxyPort).
                append(" proxyH:").append(proxyHost).
                append(" nonPH:").append(nonProxyHosts).
                append("]").
        toString();
    }

    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o instanceof HttpPrefs) {
            HttpPrefs tmp = (HttpPrefs) o;
            // The instanceof test also admits subclasses such as HttpsPrefs. Inherited fields must
            // match first, then all four HTTP fields are compared through ComparsionHelper.equals.
            return (super.equals(o)) && ComparsionHelper.equals(tmp.getDefaultTimeout(), defaultTimeout) && ComparsionHelper.equals(tmp.getProxyPort(), proxyPort) && ComparsionHelper.equals(tmp.getProxyHost(), proxyHost) && ComparsionHelper.equals(tmp.getNonProxyHosts(), nonProxyHosts);
        }
        return false;
    }

    public int hashCode() {
        // Sums the inherited hash with the proxy port and timeout, counting null as 0; port 8080
        // and timeout 30000 add 38080. Only fields that equals also compares are used, so equal
        // objects hash alike.
        return super.hashCode()
                + (proxyPort == null ? 0 : proxyPort.intValue())
                + (defaultTimeout == null ? 0: defaultTimeout.intValue());
    }

    /**
     * The checks run in a fixed order, so when several values are invalid the timeout error is
     * reported before the port error.
     */
    protected void checkAllValues(Integer defaultTimeout, String proxyHost, Integer proxyPort, String nonProxyHosts) throws PreferencesException {
        checkDefaultTimeout(defaultTimeout);
        checkProxyHost(proxyHost);
        checkPort(proxyPort);
        checkNonProxyHosts(nonProxyHosts);
    }

    protected void checkDefaultTimeout(Integer defaultTimeout) throws PreferencesException {
        if (!ConfigurationHelper.positiveOrZeroValueChecker.check(defaultTimeout)) throw new PreferencesException(getInvalidValuePrefix() + "value of default timeout must be greater or equal to zero: supplied value='" + defaultTimeout + "'");
    }
    
    protected void checkProxyHost(String proxyHost) throws PreferencesException {
    }

    protected void checkPort(Integer proxyPort) throws PreferencesException {
        if (!ConfigurationHelper.portValueChecker.check(proxyPort)) throw new PreferencesException(getInvalidValuePrefix() + "value of proxy port must be between 0 and 65535: supplied value='" + proxyPort + "'");
    }

    protected void checkNonProxyHosts(String nonProxyHosts) throws PreferencesException {
    }

    /**
     * HttpsPrefs overrides this, so the same checks name the HTTPS transport when run on that
     * subclass.
     */
    protected String getInvalidValuePrefix() {
        return INV_VALUE_PREFIX;
    }
}
