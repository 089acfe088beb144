package org.garnetor.wasp.config;

/**
 * A protocol entry: its name, the handler class and the class space of that class.
 */
public interface ProtocolConfig {

    String getName();

    String getHandler();

    String getClassSpace();
}
