package org.garnetor.wasp.server;

import javax.xml.namespace.QName;

/**
 * A mediator that the calls of a service endpoint pass.
 */
public interface ServiceMediator {

    /**
     * Lets the call of the operation (the namespace of its binding and its name) on the endpoint
     * (its path) go on, or refuses it with a SecurityException.
     */
    void authorize(String endpointPath, QName operation);
}
