package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Thrown when a Java value cannot be written as XML.
 */
public class SerializationException extends MessageCreatingException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
