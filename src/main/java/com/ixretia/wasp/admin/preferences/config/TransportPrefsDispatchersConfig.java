/*
 * Gives a read-only view of the transport preferences dispatchers in the preferences
 * configuration. Mapping pairs tie a transport name to a dispatcher class name, next to the list
 * of dispatcher classes and the names of transports without configuration, all reached through
 * getTrasportPrefsDispatchers.
 */
package com.ixretia.wasp.admin.preferences.config;

/**
 * The transport preferences dispatchers as kept in the configuration of the preferences service.
 */
public interface TransportPrefsDispatchersConfig {

    public interface TransportPrefsDispatchers {
        public MappingPair[] getMapping();
        public Dispatcher[] getDispatchers();
        public ConfigurationLessTransport[] getConfigurationLessTransports();
    }

    public interface MappingPair {
        public String getTransportName();
        public String getDispatcherClassName();
    }

    public interface Dispatcher {
        public String getClassName();
    }

    public interface ConfigurationLessTransport {
        public String getName();
    }

    public TransportPrefsDispatchers getTrasportPrefsDispatchers();
}
