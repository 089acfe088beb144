/*
 * Failure type for package operations, with the four usual constructor forms, each passed straight
 * to WrappedException.
 */
package org.ixretia.wasp.admin;

import org.garnetor.util.WrappedException;

public class PackageException extends WrappedException {
    public PackageException() {
    }

    public PackageException(String msg) {
        super(msg);
    }

    public PackageException(Throwable exception) {
        super(exception);
    }

    public PackageException(String msg, Throwable exception) {
        super(msg, exception);
    }
}
