package com.garnetor.wasp.client;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.wasp.client.config.ClientStubConfiguration;

/**
 * The handler behind a client stub: it keeps the processing configuration of each interface the
 * stub is used through, and the runtime-wide default client configuration.
 */
public class StubProxyHandler {

    private static ClientStubConfiguration defaultConfiguration;

    private Map configurations = new HashMap();

    public static synchronized ClientStubConfiguration getDefaultClientConfiguration() {
        if (defaultConfiguration == null) {
            defaultConfiguration = new ClientStubConfigurationImpl();
        }
        return defaultConfiguration;
    }

    /**
     * The configuration of the stub as seen through the interface, made on first use.
     */
    public synchronized ClientStubConfiguration getStubConfigurationImpl(Class iface) {
        ClientStubConfiguration configuration = (ClientStubConfiguration) configurations.get(iface);
        if (configuration == null) {
            configuration = new ClientStubConfigurationImpl();
            configurations.put(iface, configuration);
        }
        return configuration;
    }
}
