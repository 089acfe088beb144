package org.garnetor.wasp.config;

/**
 * Settings of the encoding repository module.
 */
public interface EncodingRepositoryConfig {

    String getDefaultEncoding();

    String getDefaultEncodingId();
}
