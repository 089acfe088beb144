package org.ixretia.wasp.dd;

import java.io.IOException;
import java.io.OutputStream;

import org.garnetor.wasp.Context;

/**
 * Writes deployment descriptors in their XML form.
 */
public abstract class Writer {

	/**
	 * Creates a Writer through the factory registered in the Context.
	 */
	public static Writer createWriter() {
		return ((WriterFactory) Context.getInstance("org.ixretia.wasp.dd.WriterFactory")).createWriter();
	}

	public abstract void write(DeploymentDescriptor dd, OutputStream os) throws IOException, DeploymentException;
}
