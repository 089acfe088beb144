package org.ixretia.wasp.dd;

/**
 * A part implemented by a class.
 */
public interface ImplementablePart extends DeploymentPart {

	/**
	 * Gets the name of the implementation class.
	 */
	public String getImplementationClass();

	/**
	 * Sets the name of the implementation class.
	 */
	public void setImplementationClass(String implementationClass);
}
