/*
 * Each of the four constructors hands its message and cause unchanged to
 * MessageProcessingException, so a catch of that type also catches failures to create a message.
 */
package org.garnetor.xmlrpc;

/**
 * Thrown when a message cannot be created.
 */
public class MessageCreatingException extends MessageProcessingException {
    public MessageCreatingException() {
        super();
    }

    public MessageCreatingException(String message) {
        super(message);
    }

    public MessageCreatingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageCreatingException(Throwable cause) {
        super(cause);
    }
}
