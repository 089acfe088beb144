package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Thrown when the next link of a chain is not of the asked mechanism and cannot be converted.
 */
public class NoConversionException extends MessageCreatingException {
    public NoConversionException(String message) {
        super(message);
    }

    public NoConversionException(Throwable cause) {
        super(cause);
    }
}
