/*
 * Declares a pluggable protocol transport that is loaded from a Configurable entry. On the server
 * side it is started on a base URI and passes work to a ConnectionHandler. On the client side it
 * opens connections using a TransportMethod.
 */
package org.garnetor.transport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public interface Transport {

    public final static short SERVER = 1;

    public final static short CLIENT = 2;

    public void load(Configurable config);

    public void destroy();

    /**
     * The result is an int, while SERVER and CLIENT are shorts, so they widen to int when compared
     * with it.
     */
    public int getType();

    public Set getMethods();

    public void start(URI base) throws TransportStartException;

    public void stop();

    public boolean isStarted();

    public ConnectionHandler setHandler(ConnectionHandler newHandler);

    public String getLocalPath(URI uri);

    public Endpoint[] getAbsolutePath(String path) throws MalformedURLException;
    
    public ClientConnection newConnection(URI url, TransportMethod method, Properties h) throws IOException;

}
