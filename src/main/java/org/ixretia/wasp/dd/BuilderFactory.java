package org.ixretia.wasp.dd;

/**
 * Creates Builders; registered in the Context as "org.ixretia.wasp.dd.BuilderFactory".
 */
public interface BuilderFactory {

	public Builder createBuilder() throws DeploymentException;
}
