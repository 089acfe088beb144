package org.garnetor.wasp;

import org.garnetor.util.WrappedException;

/**
 * A failure inside the runtime: during boot, while loading a module or a class space.
 */
public class WaspInternalException extends WrappedException {

    public WaspInternalException(String msg) {
        super(msg);
    }

    public WaspInternalException(Throwable exception) {
        super(exception);
    }

    public WaspInternalException(String msg, Throwable exception) {
        super(msg, exception);
    }
}
