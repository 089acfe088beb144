package org.ixretia.wasp.dd;

/**
 * A name is already used by another part of the same kind.
 */
public class DuplicatedNameException extends Exception {

	public DuplicatedNameException(String message) {
		super(message);
	}
}
