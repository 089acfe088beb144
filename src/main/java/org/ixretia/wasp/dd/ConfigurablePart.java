package org.ixretia.wasp.dd;

/**
 * A part that carries a configuration.
 */
public interface ConfigurablePart extends DeploymentPart {

	/**
	 * Gets the configuration.
	 */
	public Configuration getConfiguration();

	/**
	 * Sets the configuration.
	 */
	public void setConfiguration(Configuration configuration);
}
