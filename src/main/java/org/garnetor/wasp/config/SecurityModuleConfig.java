package org.garnetor.wasp.config;

/**
 * Settings of the security module: its security providers.
 */
public interface SecurityModuleConfig {

    /**
     * A security provider: its name and class.
     */
    public interface SecurityProvider {

        String getProviderName();

        void setProviderName(String name);

        String getProviderClass();

        void setProviderClass(String className);
    }
}
