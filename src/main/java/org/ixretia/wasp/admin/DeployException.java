package org.ixretia.wasp.admin;

import org.garnetor.util.WrappedException;

/**
 * A package cannot be deployed, undeployed or listed.
 */
public class DeployException extends WrappedException {
    public DeployException(String msg) {
        super(msg);
    }

    public DeployException(String msg, Throwable exception) {
        super(msg, exception);
    }
}
