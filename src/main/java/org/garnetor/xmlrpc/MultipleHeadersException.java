package org.garnetor.xmlrpc;

/**
 * Thrown when a message holds more than one header of a name asked for as one.
 */
public class MultipleHeadersException extends MessageProcessingException {
    public MultipleHeadersException(String message) {
        super(message);
    }
}
