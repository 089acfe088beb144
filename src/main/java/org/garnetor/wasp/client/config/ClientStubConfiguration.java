package org.garnetor.wasp.client.config;

import org.garnetor.wasp.config.ProcessingConfiguration;

/**
 * The processing configuration of a client stub.
 */
public interface ClientStubConfiguration extends ProcessingConfiguration {
}
