package org.garnetor.transport.config;

/**
 * The HTTPS server transport: the HTTP server settings and the key (alias and password in the
 * key store) it serves with.
 */
public interface HttpsServerConfig extends HttpServerConfig {

    public String getAlias();

    public void setAlias(String alias);

    public String getPassword();

    public void setPassword(String password);

    public boolean getNeedsClientAuth();

    public void setNeedsClientAuth(boolean needsClientAuth);
}
