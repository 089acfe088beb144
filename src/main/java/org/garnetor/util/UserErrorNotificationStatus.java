package org.garnetor.util;

/**
 * An exception that knows whether the user has already been told of the error it carries.
 */
public interface UserErrorNotificationStatus {

    boolean getUserErrorReported();
}
