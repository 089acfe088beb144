/*
 * Checked base of the message exceptions; each constructor passes its message and cause straight
 * to Exception, so getMessage and getCause report them unchanged.
 */
package org.garnetor.xmlrpc;

/**
 * Thrown when a message cannot be processed.
 */
public class MessageProcessingException extends Exception {
    public MessageProcessingException() {
        super();
    }

    public MessageProcessingException(String message) {
        super(message);
    }

    public MessageProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageProcessingException(Throwable cause) {
        super(cause);
    }
}
