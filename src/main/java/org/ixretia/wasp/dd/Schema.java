package org.ixretia.wasp.dd;

/**
 * A schema used by a processing.
 */
public interface Schema extends DeploymentPart {

	public String getNamespaceURI();

	public String getSchemaLocation();
}
