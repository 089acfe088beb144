package org.garnetor.util;

/**
 * A checked exception that may carry the exception that caused it.
 */
public class WrappedException extends Exception {

    public WrappedException() {
        super();
    }

    public WrappedException(String msg) {
        super(msg);
    }

    public WrappedException(Throwable exception) {
        super(exception);
    }

    public WrappedException(String msg, Throwable exception) {
        super(msg, exception);
    }

    /**
     * The wrapped exception, or null.
     */
    public Throwable getException() {
        return getCause();
    }
}
