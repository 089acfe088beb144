package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * A service instance with its state value and the number of requests it has served.
 */
public class ServiceInstanceInfo implements Serializable {
    public ServiceInstance serviceInstance;
    public int state;
    public int requests;

    public ServiceInstanceInfo() {}

    public ServiceInstanceInfo(ServiceInstance serviceInstance, int state, int requests) {
        this.serviceInstance = serviceInstance;
        this.state = state;
        this.requests = requests;
    }
}
