package org.garnetor.transport.server;

import java.io.IOException;

import org.garnetor.transport.Connection;

/**
 * Handles the connections that a server transport accepts.
 */
public interface ConnectionHandler {

    public void handle(Connection connection) throws IOException;
}
