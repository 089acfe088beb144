/*
 * Defines the exception type for preferences handling as a subclass of AdminServiceException, with
 * constructors that pass no message, a message, or a message and a cause straight to the
 * superclass.
 */
package org.ixretia.wasp.admin.preferences;

import org.ixretia.wasp.admin.AdminServiceException;

/**
 * Exception thrown in preferences manipulation
 */
public class PreferencesException extends AdminServiceException {

    public PreferencesException() {
        super();
    }

    public PreferencesException(String message) {
        super(message);
    }

    public PreferencesException(String message, Throwable throwable) {
        super(message, throwable);
    }
    
}
