package org.ixretia.wasp.dd;

/**
 * A part that may carry documentation.
 */
public interface DocumentablePart extends DeploymentPart {

	/**
	 * Gets the documentation, or null.
	 */
	public Documentation getDocumentation();

	/**
	 * Sets the documentation.
	 */
	public void setDocumentation(Documentation documentation);

	/**
	 * Creates documentation with the given display name, sets and returns it.
	 */
	public Documentation setDocumentation(String displayName);
}
