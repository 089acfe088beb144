package org.garnetor.util;

/**
 * Carries a checked exception through methods that declare none.
 */
public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(String msg) {
        super(msg);
    }

    public RuntimeWrappedException(Throwable exception) {
        super(exception);
    }

    public RuntimeWrappedException(String msg, Throwable exception) {
        super(msg, exception);
    }

    /**
     * The wrapped exception.
     */
    public Throwable getException() {
        return getCause();
    }
}
