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

    public ServiceEndpoint(String path, ServiceInstance serviceInstance) {
        this.path = path;
        this.serviceInstance = serviceInstance;
    }
}
