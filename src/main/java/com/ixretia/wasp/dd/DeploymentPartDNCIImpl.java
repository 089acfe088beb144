/*
 * Extends DeploymentPartDNCImpl with the name of an implementation class, stored as a string;
 * nothing here loads or checks that class.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.ImplementablePart;

/**
 * A named, configurable part implemented by a class.
 */
public class DeploymentPartDNCIImpl extends DeploymentPartDNCImpl implements ImplementablePart {

    /**
     * Null until set, and any string is accepted, including one that names no class.
     */
    private String implementationClass;

    public DeploymentPartDNCIImpl(DeploymentDescriptor dd) {
	super(dd);
    }

    public DeploymentPartDNCIImpl(DeploymentDescriptor dd, DeploymentPart parent) {
	super(dd, parent);
    }

    public String getImplementationClass() {
	return implementationClass;
    }

    public void setImplementationClass(String implementationClass) {
	this.implementationClass = implementationClass;
    }
}
