package org.garnetor.transport;

/**
 * One exchange over a transport: the message sent and the message received.
 */
public interface Connection {

    public URI getURI();

    public TransportMethod getMethod();

    public InputMessage getInputMessage();

    public void setInputMessage(InputMessage message);

    public OutputMessage getOutputMessage();

    public void setOutputMessage(OutputMessage message);

    /**
     * The address (IP as text) of the peer that sent a request to a server, null on a client.
     */
    public String getRemoteAddress();
}
