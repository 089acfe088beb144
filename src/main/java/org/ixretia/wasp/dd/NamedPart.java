package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A part with a name, qualified by the target namespace of its descriptor.
 */
public interface NamedPart extends DeploymentPart {

	/**
	 * Gets the qualified name; an unnamed part has the local name "".
	 */
	public QName getName();
}
