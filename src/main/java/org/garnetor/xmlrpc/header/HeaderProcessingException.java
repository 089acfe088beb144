package org.garnetor.xmlrpc.header;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Thrown when a header processor cannot process a message.
 */
public class HeaderProcessingException extends MessageProcessingException {
    public HeaderProcessingException(String message) {
        super(message);
    }
}
