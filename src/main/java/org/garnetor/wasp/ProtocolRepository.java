package org.garnetor.wasp;

/**
 * The protocols the runtime speaks, by name, each with the class of its handler.
 */
public interface ProtocolRepository {

    /**
     * A new handler of the protocol; a null name means the default protocol.
     */
    ProtocolHandler getProtocolHandler(String protocol) throws UnknownProtocolException;

    /**
     * Registers the handler class under the name, and gives the name.
     */
    String registerProtocol(String protocol, Class handlerClass);

    void unregisterProtocol(String protocol);

    void setDefaultProtocol(String protocol);

    String getDefaultProtocol();

    String getProtocolHandlerName(ProtocolHandler handler);
}
