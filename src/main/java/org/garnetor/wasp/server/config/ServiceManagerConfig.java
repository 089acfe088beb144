package org.garnetor.wasp.server.config;

/**
 * The settings of the module ServiceManager.
 */
public interface ServiceManagerConfig {

    /**
     * How long (ms) a service object lives after its last call when its instance sets no time; 0
     * for ever.
     */
    long getDefaultServiceTTL();

    void setDefaultServiceTTL(long ttl);
}
