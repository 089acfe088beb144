package org.garnetor.wasp.config;

/**
 * Settings of the protocol repository module.
 */
public interface ProtocolRepositoryConfig {

    String getDefaultProtocol();
}
