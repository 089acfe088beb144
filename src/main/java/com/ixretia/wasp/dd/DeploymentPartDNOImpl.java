/*
 * Adds ordering to the named, documentable base as QName arrays of preceding and following parts.
 * TypeMappingImpl inherits it, and DescriptorHelper passes such parts to its ordering graph as
 * OrderedPart.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.OrderedPart;

/**
 * Adds the order relative to other parts; both lists stay null until set.
 */
public class DeploymentPartDNOImpl extends DeploymentPartDNImpl implements OrderedPart {

    /**
     * Both arrays are stored by reference, not copied.
     */
    private QName[] precedingParts;
    private QName[] followingParts;

    public DeploymentPartDNOImpl(DeploymentDescriptor dd) {
	super(dd);
    }

    public DeploymentPartDNOImpl(DeploymentDescriptor dd, DeploymentPart parent) {
	super(dd, parent);
    }

    public QName[] getPrecedingParts() {
	return precedingParts;
    }

    public void setPrecedingParts(QName[] precedingParts) {
	this.precedingParts = precedingParts;
    }

    public QName[] getFollowingParts() {
	return followingParts;
    }

    public void setFollowingParts(QName[] followingParts) {
	this.followingParts = followingParts;
    }
}
