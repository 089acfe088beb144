package org.ixretia.wasp.admin;

import java.io.IOException;

/**
 * A request body grew past the size limit of its endpoint.
 */
public class InputSizeException extends IOException {
    public int limit;

    public InputSizeException(String msg, int limit) {
        super(msg);
        this.limit = limit;
    }
}
