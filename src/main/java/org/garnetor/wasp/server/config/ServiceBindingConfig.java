package org.garnetor.wasp.server.config;

import javax.xml.namespace.QName;

/**
 * A ServiceBinding entry: the endpoint path (its name), the service instance it calls, its WSDL
 * and protocol, and the settings the administration changes.
 */
public interface ServiceBindingConfig {

    String getName();

    /**
     * The encoded name of the service instance.
     */
    String getClassRef();

    String getProtocol();

    Wsdl getWsdl();

    void setPolymorphismEnabled(boolean enabled);

    /**
     * Null when not set.
     */
    Boolean isPolymorphismEnabled();

    void setAuthorizationRequired(boolean required);

    boolean isAuthorizationRequired();

    IdentityAssociation[] getIdentityAssociations();

    void setIdentityAssociations(IdentityAssociation[] associations);

    IdentityAssociation newIdentityAssociation();

    String getInitiatingSecurityProvider();

    void setInitiatingSecurityProvider(String provider);

    String[] getAcceptingSecurityProviders();

    void setAcceptingSecurityProviders(String[] providers);

    boolean isDebug();

    void setDebug(boolean debug);

    /**
     * The interceptor chain of the endpoint's connections, or null.
     */
    String getTransportInterceptors();

    void setTransportInterceptors(String chainName);

    /**
     * The WSDL file (relative to the package) and the service in it.
     */
    public interface Wsdl {

        String getFile();

        QName getService();
    }

    /**
     * The identity a binding acts as towards a security provider.
     */
    public interface IdentityAssociation {

        String getProviderName();

        void setProviderName(String name);

        String getIdentityName();

        void setIdentityName(String name);

        byte[] getPassword();

        void setPassword(byte[] password);
    }
}
