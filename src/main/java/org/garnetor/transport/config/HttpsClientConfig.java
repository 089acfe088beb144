package org.garnetor.transport.config;

/**
 * The settings of the HTTPS client transport, the same as the HTTP client's.
 */
public interface HttpsClientConfig extends HttpClientConfig {
}
