/*
 * Presents an optional client-side transport and an optional server-side transport as a single
 * Transport by forwarding each call to the side that handles it. load and destroy reach both
 * sides, client first. Serving calls (start, stop, isStarted, setHandler and the path lookups) go
 * only to the server, and newConnection goes only to the client. A missing side turns its calls
 * into no-ops or into null or false results. All forwarding goes through getClient and getServer,
 * so a subclass that overrides them decides where calls land.
 */
package com.garnetor.transport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;

public class ClientServerTransport implements Transport {
  protected Transport client = null;
  protected Transport server = null;

  /**
   * Filled on the first getMethods call and never reset, so later changes to either side are not
   * reflected.
   */
  private Set methods;

  protected Transport getClient() {
    return client;
  }

  protected Transport getServer() {
    return server;
  }

  public void load(Configurable configurable) {
    if (getClient() != null) {
      getClient().load(configurable);
    }
    if (getServer() != null) {
      getServer().load(configurable);
    }
  }

  public void destroy() {
    if (getClient() != null) {
      getClient().destroy();
    }
    if (getServer() != null) {
      getServer().destroy();
    }
  }

  //-- begin for Transport implementation --
  public void start(URI endpoint) throws TransportStartException {
    // With no server side, start does nothing and does not throw.
    if (getServer() != null) {
      getServer().start(endpoint);
    }
  }

  public void stop() {
    if (getServer() != null) {
      getServer().stop();
    }
  }

  public boolean isStarted() {
    if (getServer() != null) {
      return getServer().isStarted();
    }
    return false;
  }

  public ConnectionHandler setHandler(ConnectionHandler handler) {
    if (getServer() != null) {
      return getServer().setHandler(handler);
    }
    return null;
  }

  /**
   * Returns null when there is no client side, so callers must check the result.
   */
  public ClientConnection newConnection(URI uri, TransportMethod method, Properties params) throws IOException {
    if (getClient() != null) {
      return getClient().newConnection(uri, method, params);
    }
    return null;
  }

  public Set getMethods() {
    // The result is the intersection of both sides. For example, client {A, B} and server {B, C}
    // give {B}. A missing side counts as empty, so the result is then empty. The cached mutable
    // HashSet itself is returned.
    if (methods != null) return methods;
    Set clientMethods = Collections.EMPTY_SET;
    if (getClient() != null) {
      clientMethods = getClient().getMethods();
    }
    Set serverMethods = Collections.EMPTY_SET;
    if (getServer() != null) {
      serverMethods = getServer().getMethods();
    }
    methods = new HashSet();
    for (Iterator i = clientMethods.iterator(); i.hasNext();) {
      TransportMethod method = (TransportMethod) i.next();
      if (serverMethods.contains(method)) {
        methods.add(method);
      }
    }
    return methods;
  }

  public int getType() {
    // Both sides present gives CLIENT | SERVER, and neither side gives 0.
    int type = 0;
    // bit 2 marks a client transport, bit 1 a server transport
    if (getClient() != null) {
      type |= CLIENT;
    }
    if (getServer() != null) {
      type |= SERVER;
    }
    return type;
  }

  public String getLocalPath(URI endpoint) {
    if (getServer() != null) {
      return getServer().getLocalPath(endpoint);
    }
    return null;
  }

  public Endpoint[] getAbsolutePath(String path) throws MalformedURLException {
    if (getServer() != null) {
      return getServer().getAbsolutePath(path);
    }
    return null;
  }
}
