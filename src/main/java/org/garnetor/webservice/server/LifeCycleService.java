/*
 * Lifecycle hooks to register a lifecycle controller, set a service instance's time-to-live as a
 * long, or dispose the instance.
 */
package org.garnetor.webservice.server;

public interface LifeCycleService {
    public LifeCycleController registerLifeCycleController(LifeCycleController controller);
    public void setServiceInstanceTTL(Object serviceInstance, long abstime);
    public void disposeServiceInstance(Object serviceInstance);
}
