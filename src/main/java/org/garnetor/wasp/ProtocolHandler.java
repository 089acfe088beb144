package org.garnetor.wasp;

/**
 * The engine of one protocol, made by the ProtocolRepository for each use.
 */
public interface ProtocolHandler {
}
