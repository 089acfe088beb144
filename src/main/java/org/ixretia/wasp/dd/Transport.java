package org.ixretia.wasp.dd;

/**
 * Lacks OrderedPart and DocumentablePart, so transports carry no ordering or documentation.
 */
public interface Transport extends
		NamedPart,
		ImplementablePart,
		ConfigurablePart {

	/**
	 * Returns Schema name. <protocol-name>://[<host-name>]
	 */
	public String getSchema();

	/**
	 * Sets Schema name. <protocol-name>://[<host-name>]
	 */
	public void setSchema(String schema);

	/**
	 * Returns if the transport will be preloaded into the memory.
	 */
	public boolean isPreload();

	/**
	 * Sets if the transport will be preloaded into the memory.
	 */
	public void setPreload(boolean preload);
}
