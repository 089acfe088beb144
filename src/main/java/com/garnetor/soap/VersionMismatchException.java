package com.garnetor.soap;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Thrown when the envelope is of an unsupported SOAP version.
 */
public class VersionMismatchException extends MessageProcessingException {
    public VersionMismatchException(String message) {
        super(message);
    }
}
