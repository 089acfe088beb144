package org.garnetor.xml.schema;

/**
 * Thrown when a schema can't be read, resolved or written.
 */
public class SchemaException extends Exception {
    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(Throwable cause) {
        super(cause);
    }

    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
