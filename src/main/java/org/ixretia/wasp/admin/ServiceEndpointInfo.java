package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * Serializable pair of an endpoint and its debug flag, held in public fields; the no-argument
 * constructor leaves them null and false.
 */
public class ServiceEndpointInfo implements Serializable {
    public ServiceEndpoint serviceEndpoint;
    public boolean debug;

    public ServiceEndpointInfo() {}

    public ServiceEndpointInfo(ServiceEndpoint serviceEndpoint, boolean debug) {
        this.serviceEndpoint = serviceEndpoint;
        this.debug = debug;
    }

    /**
     * A null endpoint prints as "null"; for example debug true and no endpoint give "[debug: true;
     * serviceEndpoint: null]".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[debug: ").append(debug);
        buf.append("; serviceEndpoint: ").append(serviceEndpoint == null ? "null" : serviceEndpoint.toString());
        buf.append("]");
        return buf.toString();
    }
}
