package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.NamedPart;

/**
 * Adds a name. Only the local part is kept; the namespace is the target namespace of the owning
 * descriptor at the time getName is called.
 */
public class DeploymentPartDNImpl extends DeploymentPartDImpl implements NamedPart {

    private String name = "";

    public DeploymentPartDNImpl(DeploymentDescriptor dd) {
	super(dd);
    }

    public DeploymentPartDNImpl(DeploymentDescriptor dd, DeploymentPart parent) {
	super(dd, parent);
    }

    public QName getName() {
	DeploymentDescriptor dd = getDeploymentDescriptor();
	return new QName(dd == null ? "" : dd.getTargetNamespace(), name);
    }

    public void setName(String name) throws DuplicatedNameException {
	this.name = (name == null ? "" : name);
    }
}
