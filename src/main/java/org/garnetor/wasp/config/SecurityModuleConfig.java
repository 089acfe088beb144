package org.garnetor.wasp.config;

/**
 * Settings of the security module: its properties, its security providers, the providers that
 * endpoints use by default to make calls (initiating) and to authenticate their callers
 * (accepting), and the classes and settings of the policy, the access controller and the
 * principal store.
 */
public interface SecurityModuleConfig {

    Property[] getProperties();

    void setProperties(Property[] properties);

    Property newProperty();

    SecurityProvider[] getSecurityProviders();

    void setSecurityProviders(SecurityProvider[] providers);

    SecurityProvider newSecurityProvider();

    String getInitiatingSecurityProvider();

    void setInitiatingSecurityProvider(String provider);

    String[] getAcceptingSecurityProviders();

    void setAcceptingSecurityProviders(String[] providers);

    UpdateablePolicy getUpdateablePolicy();

    AccessController getAccessController();

    PStoreInitParams getPStoreInitParams();

    /**
     * A security provider: its name and class.
     */
    public interface SecurityProvider {

        String getProviderName();

        void setProviderName(String name);

        String getProviderClass();

        void setProviderClass(String className);
    }

    /**
     * The class of the policy and its settings.
     */
    public interface UpdateablePolicy {

        String getProviderClass();

        void setProviderClass(String className);

        Property[] getProperties();

        void setProperties(Property[] properties);

        Property newProperty();
    }

    /**
     * The class of the access controller and its settings.
     */
    public interface AccessController {

        String getProviderClass();

        void setProviderClass(String className);

        Property[] getProperties();

        void setProperties(Property[] properties);

        Property newProperty();
    }

    /**
     * The serializer (class) of a user property (serializer name).
     */
    public interface PropertySerializer {

        String getSerializerName();

        void setSerializerName(String name);

        String getProviderClass();

        void setProviderClass(String className);

        Property[] getProperties();

        void setProperties(Property[] properties);

        Property newProperty();
    }

    /**
     * The settings of the principal store and its property serializers.
     */
    public interface PStoreInitParams {

        Property[] getProperties();

        void setProperties(Property[] properties);

        Property newProperty();

        PropertySerializer[] getPropertySerializers();

        void setPropertySerializers(PropertySerializer[] serializers);

        PropertySerializer newPropertySerializer();
    }
}
