package org.ixretia.wasp.dd;

/**
 * A descriptor cannot be read, written, resolved or converted.
 */
public class DeploymentException extends Exception {

	public DeploymentException() {
		super();
	}

	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(Throwable cause) {
		super(cause);
	}

	public DeploymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
