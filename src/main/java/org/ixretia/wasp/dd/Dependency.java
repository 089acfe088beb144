package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;

/**
 * A dependency on another package, named by its target namespace and name.
 */
public interface Dependency extends
		DeploymentPart,
		DocumentablePart {

	/**
	 * Gets the qualified name of the package depended on.
	 */
	public QName getReferredName();

	/**
	 * Gets the least version required.
	 */
	public Version getRequiredVersion();

	/**
	 * Gets where the package depended on may be found, or null.
	 */
	public Endpoint getLocation();

	/**
	 * Gets the descriptor of the package depended on once it has been resolved, or null.
	 */
	public DeploymentDescriptor getReferredDeploymentDescriptor();
}
