/*
 * Deployment-descriptor part that holds per-service instance settings: an optional instance cap, a
 * preload flag, an optional default TTL and an instantiation method code. The descriptor and
 * optional parent are passed to DeploymentPartDNCIImpl, which supplies everything else.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ServiceInstance;

public class ServiceInstanceImpl extends DeploymentPartDNCIImpl implements ServiceInstance {
    /**
     * Null means no cap has been set; the boxed type keeps that apart from zero.
     */
    private Integer maxInstances = null;
    private boolean preload = false;
    private Integer defaultTTL = null;
    /**
     * Starts as INSTANTIATION_SHARED; the setter stores any int without checking it against the
     * defined codes.
     */
    private int instantiationMethod = INSTANTIATION_SHARED;

    public ServiceInstanceImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ServiceInstanceImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public Integer getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(Integer max) {
        maxInstances = max;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    public Integer getDefaultTTL() {
        return defaultTTL;
    }

    public void setDefaultTTL(Integer defaultTTL) {
        this.defaultTTL = defaultTTL;
    }

    public int getInstantiationMethod() {
        return instantiationMethod;
    }

    public void setInstantiationMethod(int instantiationMethod) {
        this.instantiationMethod = instantiationMethod;
    }
}
