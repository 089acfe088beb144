package org.garnetor.transport.config;

/**
 * The settings of the HTTP server transport: the port it listens on, the bounds of its thread
 * pool and the time (ms) it waits for a request to be read.
 */
public interface HttpServerConfig extends TransportConfig {

    public int getPort();

    public void setPort(int port);

    public int getMinThreads();

    public void setMinThreads(int minThreads);

    public int getMaxThreads();

    public void setMaxThreads(int maxThreads);

    public int getMaxReadTime();

    public void setMaxReadTime(int maxReadTime);
}
