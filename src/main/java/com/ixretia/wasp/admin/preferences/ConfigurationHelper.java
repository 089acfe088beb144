/*
 * Reads typed configuration objects from a Configurator that is resolved once from Context into a
 * static field. Each getter fetches a Configurable by section ("transport" or "module") and id,
 * then narrows it to the wanted config class. The Class objects used for narrowing are loaded by
 * name on first use and cached in package-private static fields, and a missing class becomes
 * NoClassDefFoundError. Transport ids are plain protocol names, so the HTTP server and client
 * constants are both "http", the HTTPS pair are both "https", and the JMS pair are both "jms". The
 * instance keeps no state of its own.
 */
package com.ixretia.wasp.admin.preferences;

import com.garnetor.config.xml.ConfigStoreConfig;
import com.garnetor.transport.jms.JMSConfig;
import com.ixretia.wasp.admin.preferences.security.SecurityProviderPrefs;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.config.HttpClientConfig;
import org.garnetor.transport.config.HttpServerConfig;
import org.garnetor.transport.config.HttpsClientConfig;
import org.garnetor.transport.config.HttpsServerConfig;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.garnetor.wasp.server.config.ServiceManagerConfig;

public class ConfigurationHelper {

    protected static final String CONF_TRANSPORT          = "transport";
    protected static final String CONF_MODULE             = "module";
    protected static final String SERVICE_MANAGER         = "ServiceManager";
    protected static final String CONFIG_STORE            = "ConfigStore";
    protected static final String SECURITY_MODULE         = "SecurityModule";

    public static final String HTTP_SERVER                = "http";
    public static final String HTTPS_SERVER               = "https";
    public static final String HTTP_CLIENT                = "http";
    public static final String HTTPS_CLIENT               = "https";
    public static final String JMS_CLIENT                 = "jms";
    public static final String JMS_SERVER                 = "jms";
    public static final String HTTP_CLIENT_CLASS          = "com.garnetor.transport.http.client.HttpClient";
    public static final String HTTP_SERVER_CLASS          = "com.garnetor.transport.http.server.Jetty";
    public static final String HTTP_CLASS                 = "com.garnetor.transport.http.Http";
    public static final String HTTPS_CLIENT_CLASS         = "com.garnetor.transport.https.client.HttpsClient";
    public static final String HTTPS_SERVER_CLASS         = "com.garnetor.transport.https.server.Jettys";
    public static final String HTTPS_CLASS                = "com.garnetor.transport.https.Https";
    public static final String JMS_CLIENT_CLASS           = "com.garnetor.transport.jms.client.JMSClient";
    public static final String JMS_SERVER_CLASS           = "com.garnetor.transport.jms.server.JMSServer";

    /**
     * Set in the static initialiser, so every instance and every getter shares this one
     * Configurator.
     */
    private static Configurator configurator = (Configurator)Context.getInstance("org.garnetor.config.Configurator");

    public static final PositiveOrZeroValueChecker positiveOrZeroValueChecker = new PositiveOrZeroValueChecker();

    public static final PositiveValueChecker positiveValueChecker = new PositiveValueChecker();

    public static final PortValueChecker portValueChecker = new PortValueChecker();

    /**
     * Each field starts null and is set by the first getter that needs it. Later calls reuse the
     * cached Class. jmsConfigClass is shared by both JMS getters.
     */
    static Class transportConfigClass;
    static Class serviceManagerConfigClass;
    static Class configStoreConfigClass;
    static Class securityModuleConfigClass;
    static Class httpServerConfigClass;
    static Class httpsServerConfigClass;
    static Class httpClientConfigClass;
    static Class jmsConfigClass;
    static Class httpsClientConfigClass;

    /**
     * Returns transport configuration object for given configID.
     * <br>Hardcoded;</br>
     * http server: HTTP_SERVER<br>
     * http client: HTTP_CLIENT<br>
     * https server: HTTPS_SERVER<br>
     * https client: HTTPS_CLIENT<br>
     * jms server: JMS_SERVER<br>
     * jms client: JMS_CLIENT
     */
    public TransportConfig getTransportConfig(String configID) {
        // The configID is not checked against the constants. Like every getter except
        // getSecurityModuleConfig, this one calls narrow directly on the lookup result with no
        // null check.
        return (TransportConfig)configurator.getConfigurable(
                CONF_TRANSPORT, configID).narrow(transportConfigClass ==
                null ? transportConfigClass = classForName("org.garnetor.transport.config.TransportConfig") : transportConfigClass);
    }

    public ServiceManagerConfig getServiceManagerConfig() {
        return (ServiceManagerConfig)configurator.getConfigurable(
                CONF_MODULE, SERVICE_MANAGER)
        .narrow(serviceManagerConfigClass == null ? serviceManagerConfigClass = classForName("org.garnetor.wasp.server.config.ServiceManagerConfig") : serviceManagerConfigClass);
    }

    public ConfigStoreConfig getConfigStoreConfig() {
        return (ConfigStoreConfig)configurator.getConfigurable(
                CONF_MODULE, CONFIG_STORE)
        .narrow(configStoreConfigClass == null ? configStoreConfigClass = classForName("com.garnetor.config.xml.ConfigStoreConfig") : configStoreConfigClass);
    }

    public SecurityModuleConfig getSecurityModuleConfig() {
        final Configurable conf = configurator.getConfigurable(CONF_MODULE, SECURITY_MODULE);
        // This is the only getter that allows a missing entry: it returns null instead of calling
        // narrow.
        return conf != null ? (SecurityModuleConfig)conf.narrow(securityModuleConfigClass == null ? securityModuleConfigClass = classForName("org.garnetor.wasp.config.SecurityModuleConfig") : securityModuleConfigClass) : null;
    }

    public HttpServerConfig getHttpServerConfig() {
        return (HttpServerConfig)configurator
                .getConfigurable(CONF_TRANSPORT, HTTP_SERVER).narrow(httpServerConfigClass == null ? httpServerConfigClass = classForName("org.garnetor.transport.config.HttpServerConfig") : httpServerConfigClass);
    }

    public HttpsServerConfig getHttpsServerConfig() {
        return (HttpsServerConfig)configurator
                .getConfigurable(CONF_TRANSPORT, HTTPS_SERVER).narrow(httpsServerConfigClass == null ? httpsServerConfigClass = classForName("org.garnetor.transport.config.HttpsServerConfig") : httpsServerConfigClass);
    }

    public HttpClientConfig getHttpClientConfig() {
        return (HttpClientConfig)configurator
                .getConfigurable(CONF_TRANSPORT, HTTP_CLIENT).narrow(httpClientConfigClass == null ? httpClientConfigClass = classForName("org.garnetor.transport.config.HttpClientConfig") : httpClientConfigClass);
    }

    public JMSConfig getJMSClientConfig() {
        return (JMSConfig)configurator
                .getConfigurable(CONF_TRANSPORT, JMS_CLIENT).narrow(jmsConfigClass == null ? jmsConfigClass = classForName("com.garnetor.transport.jms.JMSConfig") : jmsConfigClass);
    }

    /**
     * Unlike getJMSClientConfig, which uses the fixed id "jms", this getter takes the id from the
     * caller. Both narrow to JMSConfig.
     */
    public JMSConfig getJMSServerConfig(String serverName) {
        return (JMSConfig)configurator
                .getConfigurable(CONF_TRANSPORT, serverName).narrow(jmsConfigClass == null ? jmsConfigClass = classForName("com.garnetor.transport.jms.JMSConfig") : jmsConfigClass);
    }

    public HttpsClientConfig getHttpsClientConfig() {
        return (HttpsClientConfig)configurator
                .getConfigurable(CONF_TRANSPORT, HTTPS_CLIENT).narrow(httpsClientConfigClass == null ? httpsClientConfigClass = classForName("org.garnetor.transport.config.HttpsClientConfig") : httpsClientConfigClass);
    }

    public TransportRepository getTransportRepository() {
        // Looked up from Context on every call, not cached like the Configurator.
        return (TransportRepository)Context
                .getInstance("org.garnetor.transport.TransportRepository");
    }

    public SecurityModuleConfig.SecurityProvider convertSecurityProviderPrefs(SecurityProviderPrefs sp) {
        // The security module config must exist, because a null from getSecurityModuleConfig is
        // used directly. Only the provider name and class are copied from the prefs.
        final SecurityModuleConfig conf = getSecurityModuleConfig();
        final SecurityModuleConfig.SecurityProvider result = conf.newSecurityProvider();
        result.setProviderName(sp.getProviderName());
        result.setProviderClass(sp.getProviderClass());
        return result;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the getters' inline ternaries
     * need no try block. Only the message is kept, not the cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
