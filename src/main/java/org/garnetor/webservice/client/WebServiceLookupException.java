package org.garnetor.webservice.client;

import org.garnetor.util.WrappedException;

/**
 * A web service can't be found or its stub can't be made.
 */
public class WebServiceLookupException extends WrappedException {

    public WebServiceLookupException(String msg) {
        super(msg);
    }
}
