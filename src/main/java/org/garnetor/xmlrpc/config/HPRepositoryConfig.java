/*
 * Exposes one configuration value, the default headers setting, as a string.
 */
package org.garnetor.xmlrpc.config;

public interface HPRepositoryConfig {
    String getDefaultHeaders();
}
