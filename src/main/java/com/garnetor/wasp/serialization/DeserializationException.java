package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Thrown when XML cannot be read into the target Java type.
 */
public class DeserializationException extends MessageProcessingException {
    public DeserializationException(String message) {
        super(message);
    }

    public DeserializationException(Throwable cause) {
        super(cause);
    }

    public DeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
