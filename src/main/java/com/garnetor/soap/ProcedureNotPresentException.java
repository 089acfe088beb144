package com.garnetor.soap;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Thrown when a call names a procedure the service does not have.
 */
public class ProcedureNotPresentException extends MessageProcessingException {
    public ProcedureNotPresentException(String message) {
        super(message);
    }
}
