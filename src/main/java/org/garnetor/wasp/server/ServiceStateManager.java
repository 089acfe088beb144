package org.garnetor.wasp.server;

/**
 * Changes the states of the service instances, named by their encoded names.
 */
public interface ServiceStateManager {

    void enable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    void disable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    void start(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException;

    void stop(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException;
}
