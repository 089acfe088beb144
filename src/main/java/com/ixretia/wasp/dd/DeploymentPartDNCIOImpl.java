/*
 * Adds ordering to DeploymentPartDNCIImpl through two QName arrays that name the parts this one is
 * ordered before and after. InterceptorImpl and HeaderProcessorImpl inherit it, and
 * DescriptorHelper hands such parts to its ordering graph.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.OrderedPart;

/**
 * A named, configurable part implemented by a class, with an order relative to other parts.
 */
public class DeploymentPartDNCIOImpl extends DeploymentPartDNCIImpl implements OrderedPart {

    /**
     * Both arrays are stored and returned by reference, not copied, so a caller that changes an
     * array changes this part's order.
     */
    private QName[] precedingParts;
    private QName[] followingParts;

    public DeploymentPartDNCIOImpl(DeploymentDescriptor dd) {
	super(dd);
    }

    public DeploymentPartDNCIOImpl(DeploymentDescriptor dd, DeploymentPart parent) {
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
