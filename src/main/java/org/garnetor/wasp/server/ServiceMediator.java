package org.garnetor.wasp.server;

/**
 * A mediator that the calls of a service endpoint pass.
 */
public interface ServiceMediator {
}
