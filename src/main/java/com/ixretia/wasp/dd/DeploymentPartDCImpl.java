/*
 * Adds a Configuration to a deployment part. Both constructors let the superclass store the
 * descriptor, and the parent where given, then create a configuration for that same descriptor.
 * setConfiguration replaces that configuration by reference.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;

public class DeploymentPartDCImpl extends DeploymentPartDImpl implements ConfigurablePart {

    private Configuration configuration;

    public DeploymentPartDCImpl(DeploymentDescriptor dd) {
	super(dd);
	// Created after super returns, so the configuration always refers to the descriptor passed in,
	// which may be null.
	configuration = new ConfigurationImpl(dd);
    }

    public DeploymentPartDCImpl(DeploymentDescriptor dd, DeploymentPart parent) {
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
