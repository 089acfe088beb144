package org.ixretia.wasp.dd;

/**
 * Creates Writers; registered in the Context as "org.ixretia.wasp.dd.WriterFactory".
 */
public interface WriterFactory {

	public Writer createWriter();
}
