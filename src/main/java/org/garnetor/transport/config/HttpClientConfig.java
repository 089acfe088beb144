package org.garnetor.transport.config;

/**
 * The settings of the HTTP client transport: the timeout (ms) of a connection and the proxy,
 * which the hosts of nonProxyHosts ('|' separated, '*' a wildcard) bypass.
 */
public interface HttpClientConfig extends TransportConfig {

    public int getDefaultTimeout();

    public void setDefaultTimeout(int defaultTimeout);

    public String getProxyHost();

    public void setProxyHost(String proxyHost);

    public int getProxyPort();

    public void setProxyPort(int proxyPort);

    public String getNonProxyHosts();

    public void setNonProxyHosts(String nonProxyHosts);
}
