package org.ixretia.wasp.dd;

import java.io.InputStream;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;

/**
 * Creates deployment descriptors and reads them from their XML form.
 */
public abstract class Builder {

	/**
	 * Dependencies are not resolved.
	 */
	public static final int RESOLVING_OFF = 0;

	/**
	 * Dependencies are resolved to the descriptors they name.
	 */
	public static final int RESOLVING_ON = 1;

	/**
	 * Creates a Builder through the factory registered in the Context.
	 */
	public static Builder createBuilder() throws DeploymentException {
		return ((BuilderFactory) Context.getInstance("org.ixretia.wasp.dd.BuilderFactory")).createBuilder();
	}

	/**
	 * Creates an empty descriptor.
	 */
	public abstract DeploymentDescriptor create(String name, String targetNamespace, String version);

	/**
	 * Reads the descriptor at the given URL.
	 */
	public abstract DeploymentDescriptor read(String url) throws DeploymentException;

	/**
	 * Reads the descriptor from the stream; url is its location.
	 */
	public abstract DeploymentDescriptor read(String url, InputStream is) throws DeploymentException;

	/**
	 * Finds the descriptor of the named package.
	 */
	public abstract DeploymentDescriptor read(QName name) throws DeploymentException;

	/**
	 * Sets RESOLVING_OFF or RESOLVING_ON.
	 */
	public abstract void setResolvingMode(int mode);
}
