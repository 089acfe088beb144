/*
 * Declares a registry of Transport instances keyed by protocol name. A transport can be added
 * directly or built from a Configurable entry. The registry also offers handler, local path and
 * endpoint lookups with the same signatures as those in Transport.
 */
package org.garnetor.transport;

import java.net.MalformedURLException;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public interface TransportRepository {

    public Set getTransportNames();

    public Transport getTransport(String protocol);

    public void addTransport(String protocol, Transport t) throws TransportStartException;

    public Transport addTransport(Configurable config) throws TransportStartException;

    public Transport removeTransport(String protocol);

    public ConnectionHandler setHandler(ConnectionHandler newHandler);

    public String getLocalPath(URI uri);

    public Endpoint[] getAbsolutePath(String path) throws MalformedURLException;
    
}
