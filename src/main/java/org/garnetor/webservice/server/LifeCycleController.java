package org.garnetor.webservice.server;

/**
 * Controls when the instances of a service are disposed of (LifeCycleService).
 */
public interface LifeCycleController {
}
