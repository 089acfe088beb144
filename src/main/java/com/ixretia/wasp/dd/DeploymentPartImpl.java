/*
 * Base link from any deployment part to its owning descriptor and an optional parent part. The
 * descriptor is fixed at construction, and the parent can be given then or later through
 * setParent.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;

public class DeploymentPartImpl implements DeploymentPart {

    DeploymentDescriptor dd = null;
    /**
     * Stays null when the one-argument constructor is used and setParent is never called.
     */
    DeploymentPart parent;

    public DeploymentPartImpl(DeploymentDescriptor dd) {
	this.dd = dd;
    }

    public DeploymentPartImpl(DeploymentDescriptor dd, DeploymentPart parent) {
	this.dd = dd;
	this.parent = parent;
    }

    public DeploymentDescriptor getDeploymentDescriptor() {
	return dd;
    }

    public DeploymentPart getParent() {
	return parent;
    }

    public void setParent(DeploymentPart parent) {
	this.parent = parent;
    }
}
