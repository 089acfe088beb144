package org.ixretia.wasp.dd;

/**
 * Any part of a deployment descriptor: knows the descriptor that owns it and the part it lies in.
 */
public interface DeploymentPart {

	/**
	 * Gets the descriptor that owns this part.
	 */
	public DeploymentDescriptor getDeploymentDescriptor();

	/**
	 * Gets the part this one lies in, or null.
	 */
	public DeploymentPart getParent();

	/**
	 * Sets the part this one lies in.
	 */
	public void setParent(DeploymentPart parent);
}
