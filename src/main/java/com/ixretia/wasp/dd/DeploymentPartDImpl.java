/*
 * A base class that gives a deployment part an optional Documentation, stored as one reference
 * that either setter replaces.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DocumentablePart;
import org.ixretia.wasp.dd.Documentation;

/**
 * Adds documentation to a part; it stays null until set.
 */
public class DeploymentPartDImpl extends DeploymentPartImpl implements DocumentablePart {

    private Documentation documentation;

    public DeploymentPartDImpl(DeploymentDescriptor dd) {
	super(dd);
    }

    public DeploymentPartDImpl(DeploymentDescriptor dd, DeploymentPart parent) {
	super(dd, parent);
    }

    public Documentation getDocumentation() {
	return documentation;
    }

    public void setDocumentation(Documentation documentation) {
	this.documentation = documentation;
    }

    /**
     * Replaces any existing documentation with a new DocumentationImpl holding only the display
     * name. It returns that object so the caller can fill in the other fields.
     */
    public Documentation setDocumentation(String displayName) {
	documentation = new DocumentationImpl();
	documentation.setDisplayName(displayName);
	return documentation;
    }
}
