package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * An endpoint of a deployed service: its path on the server, the service instance behind it and
 * the transport methods it answers (a bit set).
 */
public class ServiceEndpoint implements Serializable {
    public String path;
    public ServiceInstance serviceInstance;
    public int transportMethod;

    public ServiceEndpoint() {}

    /**
     * The endpoint answers POST (transport method 2), as the endpoints that the server makes do.
     */
    public ServiceEndpoint(String path, ServiceInstance serviceInstance) {
        this.path = path;
        this.serviceInstance = serviceInstance;
        this.transportMethod = 2;
    }
}
