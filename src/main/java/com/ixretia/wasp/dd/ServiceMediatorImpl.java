/*
 * Mediator part of a deployment descriptor with no state of its own; both constructors only pass
 * the descriptor, and optionally the parent part, to DeploymentPartDNCIOImpl.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ServiceMediator;

public class ServiceMediatorImpl extends DeploymentPartDNCIOImpl implements ServiceMediator {
    public ServiceMediatorImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ServiceMediatorImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }
}
