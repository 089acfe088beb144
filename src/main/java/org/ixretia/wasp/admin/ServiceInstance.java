package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * Serializable holder naming a service instance on the server by its context, target namespace
 * and name.
 */
public class ServiceInstance implements Serializable {
    public String context;
    public String targetNamespace;
    public String name;

    public ServiceInstance() {}

    public ServiceInstance(String context, String targetNamespace, String name) {
        this.context = context;
        this.targetNamespace = targetNamespace;
        this.name = name;
    }
}
