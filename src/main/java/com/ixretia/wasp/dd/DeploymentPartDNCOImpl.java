/*
 * Adds ordering to DeploymentPartDNCImpl through two QName arrays that name the parts before and
 * after this one. SerializationImpl and FaultSerializationImpl inherit it.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.OrderedPart;

/**
 * A named, configurable part with an order relative to other parts.
 */
public class DeploymentPartDNCOImpl extends DeploymentPartDNCImpl implements OrderedPart {

    /**
     * Both are null until set, and the setters keep the caller's arrays as they are, so later
     * changes to those arrays show through the getters.
     */
    private QName[] precedingParts;
    private QName[] followingParts;

    public DeploymentPartDNCOImpl(DeploymentDescriptor dd) {
	super(dd);
    }

    public DeploymentPartDNCOImpl(DeploymentDescriptor dd, DeploymentPart parent) {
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
