/*
 * Gives a deployment part its own Configuration. Each constructor first lets the superclass store
 * the descriptor, and the parent where given, then builds a configuration for that descriptor.
 * setConfiguration replaces that configuration by reference.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;

public class DeploymentPartDNCImpl extends DeploymentPartDNImpl implements ConfigurablePart {

    private Configuration configuration;

    public DeploymentPartDNCImpl(DeploymentDescriptor dd) { 
	super(dd);
	// Built for the same descriptor object the superclass received, including null.
	configuration = new ConfigurationImpl(dd);
    }

    public DeploymentPartDNCImpl(DeploymentDescriptor dd, DeploymentPart parent) {
	super(dd, parent);
	configuration = new ConfigurationImpl(dd);
    }

    public Configuration getConfiguration() {
	return configuration;
    }

    public void setConfiguration(Configuration configuration) {
	this.configuration = configuration;
    }
}
