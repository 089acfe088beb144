/*
 * A part with a name, an implementation class and a configuration but no documentation, because it
 * extends DeploymentPartImpl directly instead of the documentable chain. The name is kept as a
 * local part only and is joined with the descriptor's target namespace each time getName() is
 * called. ModuleImpl builds on this class.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.ImplementablePart;
import org.ixretia.wasp.dd.NamedPart;

/**
 * A named, configurable part implemented by a class, without documentation.
 */
public class DeploymentPartNICImpl extends DeploymentPartImpl implements NamedPart, ImplementablePart, ConfigurablePart {

    private String name = "";
    private String implementationClass;
    private Configuration configuration;

    public DeploymentPartNICImpl(DeploymentDescriptor dd) {
	super(dd);
	// Each part starts with its own empty configuration, so getConfiguration() returns non-null
	// unless setConfiguration(null) is called.
	configuration = new ConfigurationImpl(dd);
    }

    public DeploymentPartNICImpl(DeploymentDescriptor dd, DeploymentPart parent) {
	super(dd, parent);
	configuration = new ConfigurationImpl(dd);
    }

    public QName getName() {
	DeploymentDescriptor dd = getDeploymentDescriptor();
	// With no descriptor the namespace is empty; for example, target namespace urn:a and name "m"
	// give {urn:a}m.
	return new QName(dd == null ? "" : dd.getTargetNamespace(), name);
    }

    public void setName(String name) throws DuplicatedNameException {
	// Null is stored as the empty string, so getName() always has a non-null local part to build
	// from.
	this.name = (name == null ? "" : name);
    }

    public String getImplementationClass() {
	return implementationClass;
    }

    public void setImplementationClass(String implementationClass) {
	this.implementationClass = implementationClass;
    }

    public Configuration getConfiguration() {
	return configuration;
    }

    public void setConfiguration(Configuration configuration) {
	this.configuration = configuration;
    }
}
