package org.ixretia.wasp.dd;

import java.util.List;

/**
 * Nests only other server processings and service mediators. The name-based add methods may throw
 * DuplicatedNameException; the object-based ones declare none. ignorePushed works as it does on
 * Processing.
 */
public interface ServerProcessing extends
		NamedPart,
		OrderedPart,
		DocumentablePart {

	/**
	 * Adds server processing reference.
	 */
	public void addServerProcessing(ServerProcessing serverProcessing);

	public ServerProcessing addServerProcessing(String name) throws DuplicatedNameException;

	/**
	 * Returns a list with all server processing definitions used
	 * by this processing.
	 */
	public List getServerProcessings();

	/**
	 * Adds service mediator reference.
	 */
	public void addServiceMediator(
			ServiceMediator serviceMediator);

	public ServiceMediator addServiceMediator(String name, String ref)
			throws DuplicatedNameException;

	/**
	 * Returns a list with all service mediator definitions used
	 * by this processing.
	 */
	public List getServiceMediators();

	/**
	 * Gets 'ignorePushed' flag. If ignorePushed flag is true,
	 * this processing is not created for pushed resources.
	 */
	public boolean isIgnorePushed();

	/**
	 * Sets 'ignorePushed' flag. If ignorePushed flag is true,
	 * this processing is not created for pushed resources.
	 */
	public void setIgnorePushed(boolean ignorePushed);
}
