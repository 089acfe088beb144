/*
 * Holds the settings of one client stub and an id under which its entries are found. The
 * serialization, fault, header and interceptor getters all return that same id. The id is created
 * lazily, on the first call that allows creation, from a counter shared by all instances. Before
 * that, the getters return null. The boolean flags start false and the default protocol starts
 * null.
 */
package com.garnetor.wasp.client;

import com.garnetor.wasp.ProcessingConfigurationImpl;

import org.garnetor.wasp.client.config.ClientStubConfiguration;

/**
 * The processing configuration of a client stub: its entries are kept in the runtime's
 * repositories under an id of its own, made when the first entry is added.
 */
public class ClientStubConfigurationImpl extends ProcessingConfigurationImpl implements ClientStubConfiguration {

    /**
     * Next number for an id. It is shared by every instance, so each id it yields differs from the
     * others.
     */
    private static int count;

    private String id;

    private boolean portTypeMappingPassingEnabled;

    private boolean instanceIDEnabled;

    private boolean polymorphismEnabled;

    private boolean multirefsEnabled;

    private String defaultProtocol;

    private synchronized String getID(boolean createIfNecessary) {
        if (id == null && createIfNecessary) {
            // The instance lock only excludes callers on this object, so the static counter is
            // guarded by the class lock. For example, the first two ids created in the runtime are
            // "clientStub:0" and "clientStub:1".
            synchronized (ClientStubConfigurationImpl.class) {
                id = "clientStub:" + (count++);
            }
        }
        // Null when no id exists yet and creation was not asked for.
        return id;
    }

    public String getSerializationID(boolean createIfNecessary) {
        return getID(createIfNecessary);
    }

    public String getFaultID(boolean createIfNecessary) {
        return getID(createIfNecessary);
    }

    public String getHeadersID(boolean createIfNecessary) {
        return getID(createIfNecessary);
    }

    public String getInterceptorsID(boolean createIfNecessary) {
        return getID(createIfNecessary);
    }

    /**
     * Always false for a stub configuration.
     */
    public boolean isInitConfigUsed() {
        return false;
    }

    public void setPortTypeMappingPassingEnabled(boolean enabled) {
        portTypeMappingPassingEnabled = enabled;
    }

    public boolean isPortTypeMappingPassingEnabled() {
        return portTypeMappingPassingEnabled;
    }

    public void setInstanceIDEnabled(boolean enabled) {
        instanceIDEnabled = enabled;
    }

    public boolean isInstanceIDEnabled() {
        return instanceIDEnabled;
    }

    public void setPolymorphismEnabled(boolean enabled) {
        polymorphismEnabled = enabled;
    }

    public boolean isPolymorphismEnabled() {
        return polymorphismEnabled;
    }

    public void setMultirefsEnabled(boolean enabled) {
        multirefsEnabled = enabled;
    }

    public boolean isMultirefsEnabled() {
        return multirefsEnabled;
    }

    public String getDefaultProtocol() {
        return defaultProtocol;
    }

    public void setDefaultProtocol(String protocol) {
        defaultProtocol = protocol;
    }
}
