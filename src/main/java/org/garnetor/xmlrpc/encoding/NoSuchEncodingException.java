package org.garnetor.xmlrpc.encoding;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Thrown when an encoding style is not supported.
 */
public class NoSuchEncodingException extends MessageProcessingException {
    public NoSuchEncodingException(String message) {
        super(message);
    }
}
