package org.garnetor.wasp.server.config;

import org.garnetor.wasp.config.ProcessingConfiguration;
import org.garnetor.wasp.server.ServiceMediator;

/**
 * The processing configuration of a service endpoint, with the mediators its calls pass.
 */
public interface ServiceEndpointConfiguration extends ProcessingConfiguration {

    void addMediator(ServiceMediator mediator);

    void removeMediator(ServiceMediator mediator);

    ServiceMediator[] getMediators();
}
