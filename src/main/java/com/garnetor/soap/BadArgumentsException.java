package com.garnetor.soap;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Thrown when the arguments of a call do not fit its procedure.
 */
public class BadArgumentsException extends MessageProcessingException {
    public BadArgumentsException(String message) {
        super(message);
    }
}
