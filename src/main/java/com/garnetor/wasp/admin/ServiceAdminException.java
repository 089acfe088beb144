package com.garnetor.wasp.admin;

/**
 * A call of the old (3.0) service administration interface failed.
 */
public class ServiceAdminException extends Exception {
    public ServiceAdminException(String msg) {
        super(msg);
    }

    public ServiceAdminException(String msg, Throwable exception) {
        super(msg, exception);
    }
}
