package org.garnetor.transport.server;

/**
 * Handles the connections that a server transport accepts.
 */
public interface ConnectionHandler {
}
